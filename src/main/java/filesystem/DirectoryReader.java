package filesystem;

import access.AccessHelper;

import android.os.Process;

import java.util.ArrayList;

import root.RootShell;

import settings.Settings;

import storage.ProviderUtils;

/** Reads the names in a folder through a shell, for folders the app cannot list itself. */
public final class DirectoryReader
{
	/** The names in dir, dot entries included; empty when the shell could not list it. */
	public static ArrayList<String> listNames(String dir, RootShell shell)
	{
		final ArrayList<String> names = new ArrayList<>();
		if (shell != null && shell.exec("ls -A " + RootShell.quote(dir)))
		{
			String line;
			while ((line = shell.readLine(true)) != null)
				names.add(line);
		}
		return names;
	}

	/**
	 * The names in path read through the privileged shell, null when there is none or nothing was
	 * read. On the primary storage the folder is read in the storage's own folder below
	 * /data/media, where app folders are not hidden.
	 */
	public static String[] listNames(String path, boolean onPrimaryStorage)
	{
		if (!AccessHelper.isAvailable())
			return null;
		if (onPrimaryStorage)
			path = "/data/media/" + Process.myUid() / 100000 + path.substring(ProviderUtils.getPrimary().rootPath.length());
		final RootShell shell = RootShell.open(Settings.rootMode);
		final ArrayList<String> names = listNames(path, shell);
		shell.close();
		return names.isEmpty() ? null : names.toArray(new String[0]);
	}
}
