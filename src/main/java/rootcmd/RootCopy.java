package rootcmd;

import root.RootShell;

/** Copies and moves files through a root shell. */
public final class RootCopy
{
	/**
	 * Copies src to dst (into it, when dst is a folder) with cp -r, with keepAttributes cp -rp; with
	 * move it moves instead. Returns options, the conflict answer for the next entry, when done, and
	 * -1 when the command failed (shell.lastError tells why).
	 */
	public static int copy(RootShell shell, boolean move, int options, boolean keepAttributes, String src, String dst)
	{
		if (!shell.exec((move ? "mv " : keepAttributes ? "cp -rp " : "cp -r ") + RootShell.quote(src) + " " + RootShell.quote(dst)))
			return -1;
		shell.waitResult(false);
		return shell.exitCode == 0 ? options : -1;
	}
}
