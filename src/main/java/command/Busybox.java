package command;

import java.io.File;

/** Finds the busybox binary; where there is none, the system's own find stands in for it. */
public final class Busybox
{
	private static String path;

	/** Path of busybox, "" when only the system's find is there, null when neither is. */
	public static synchronized String getPath()
	{
		if (path == null)
		{
			for (String dir : System.getenv("PATH").split(":"))
			{
				if (new File(dir, "busybox").canExecute()) return path = new File(dir, "busybox").getPath();
				if (new File(dir, "find").canExecute()) path = "";
			}
		}
		return path;
	}

	public static boolean isAvailable()
	{
		return getPath() != null;
	}
}
