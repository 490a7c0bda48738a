package command;

import fs.ArchiveUtil.FileDetails;

import root.RootShell;

/** Sums the files under a folder through a shell. */
public final class SizeCalculator
{
	/**
	 * Adds the size and the number of the files under path to out. False when the walk failed or
	 * was killed through the shell's cancelName.
	 */
	public static boolean compute(RootShell shell, String path, FileDetails out)
	{
		if (!shell.exec("find " + RootShell.quote(path + "/") + " -type f -exec stat -c %s {} +")) return false;
		String line;
		while ((line = shell.readLine(true)) != null)
		{
			try
			{
				out.size += Long.parseLong(line);
				out.count++;
			} catch (NumberFormatException ignore)
			{
			}
		}
		return shell.exitCode == 0;
	}
}
