package fileio;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

import root.RootShell;
import settings.Settings;
import storage.Mounts;

public final class Access
{
	/** Deletes everything inside dir, keeping dir. Symbolic links are removed, not followed. */
	public static void deleteContents(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			try
			{
				if (OsConstants.S_ISDIR(Os.lstat(f.getPath()).st_mode))
					deleteContents(f);
			}
			catch (ErrnoException ignored)
			{
			}
			f.delete();
		}
	}

	/**
	 * Reads the mount table again, which decides what the app may write and remount; through the
	 * root shell with root, when one is set.
	 */
	public static void reload(boolean root)
	{
		final RootShell shell = RootShell.open(root && Settings.isRootEnabled() ? Settings.rootMode : 0);
		Mounts.reload(shell);
		shell.close();
	}
}
