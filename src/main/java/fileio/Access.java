package fileio;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

public final class Access
{
	/** access(R_OK) on the path; throws when the path cannot be checked. */
	public static boolean canRead(File file) throws ErrnoException
	{
		return Os.access(file.getPath(), OsConstants.R_OK);
	}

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
