package fileio;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;

import ru.dornezo.zarchiver.ZApp;

public final class IoUtils
{
	/** Closes c, ignoring null and any failure. */
	public static void closeQuietly(AutoCloseable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (Exception ignored)
		{
		}
	}

	/** lstat-based, so a dangling symbolic link exists too. */
	public static boolean pathExists(String path)
	{
		try
		{
			Os.lstat(path);
			return true;
		}
		catch (ErrnoException e)
		{
			return false;
		}
	}

	/** The app's cache folder on shared storage, or the internal one while that is unavailable. */
	public static String getCacheDir()
	{
		File dir = ZApp.appContext.getExternalCacheDir();
		return (dir != null ? dir : ZApp.appContext.getCacheDir()).getAbsolutePath();
	}
}
