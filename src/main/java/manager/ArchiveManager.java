package manager;

import ru.dornezo.zarchiver.archiver.NArc;

/** The archive open in the app, with its password; reopened on demand after it changed. */
public final class ArchiveManager
{
	private static final ArchiveManager instance = new ArchiveManager();
	private NArc arc;
	private String path;
	private String password;

	public static ArchiveManager getInstance()
	{
		return instance;
	}

	public synchronized void set(String path, NArc arc, String password)
	{
		reset();
		this.path = path;
		this.arc = arc;
		this.password = password;
	}

	/** The open archive, reopened when it was invalidated; null when none is open. */
	public synchronized NArc getArc()
	{
		if (arc == null && path != null)
		{
			try
			{
				arc = NArc.open(path, null, password);
			}
			catch (NArc.NArcPasswordException ignored)
			{
			}
		}
		return arc;
	}

	public synchronized boolean isOpened(String path)
	{
		return path != null && path.equals(this.path);
	}

	public synchronized String getPassword()
	{
		return password;
	}

	/** Closes the archive and forgets it. */
	public synchronized void reset()
	{
		invalidate();
		path = null;
		password = null;
	}

	/** Closes the archive, which changed; the next getArc reads it anew. */
	public synchronized void invalidate()
	{
		if (arc != null)
			arc.close();
		arc = null;
	}
}
