package fileio;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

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
}
