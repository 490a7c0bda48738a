package rootcmd;

import root.RootShell;
import storage.Mounts;

/** Remounts a mount point read-write or read-only through a root shell. */
public final class Remount
{
	/** 0 when done, otherwise the mount command's exit code (-1 when it did not run); see shell.lastError. */
	public static int remount(RootShell shell, String path, Mounts.MountInfo info, boolean writable)
	{
		if (!shell.exec("mount -o remount," + (writable ? "rw " : "ro ")
				+ (info == null ? "" : RootShell.quote(info.device) + " ") + RootShell.quote(path)))
			return -1;
		shell.waitResult(false);
		return shell.exitCode;
	}
}
