/*
 * Keeps archive passwords for the process's lifetime in one shared map keyed by path. Each method
 * locks the instance so worker threads can read and store concurrently.
 */
package archive;

import java.util.HashMap;

/** The passwords entered for archives in this run, by archive path. */
public final class PasswordCache
{
	private static final PasswordCache instance = new PasswordCache();
	private final HashMap<String, String> passwords = new HashMap<>();

	public static PasswordCache getInstance()
	{
		return instance;
	}

	public synchronized boolean contains(String path)
	{
		return passwords.containsKey(path);
	}

	public synchronized String get(String path)
	{
		return passwords.get(path);
	}

	public synchronized void put(String path, String password)
	{
		// Replaces any earlier password for the same path.
		passwords.put(path, password);
	}
}
