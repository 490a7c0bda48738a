/*
 * Runs root-shell copy, move and remount jobs, wrapping each in register and unregister so the
 * shell sits in a shared list while it works. cancelTask walks that list under its lock and kills
 * the running command of the shell whose taskId matches. copyEntry makes the mount that holds the
 * source writable before the shell copy. It switches that mount back only when a remount actually
 * took place.
 */
package archive.ops;

import common.ArchiveUtils;

import fs.ArchiveUtil;
import fs.FileItem;

import java.util.ArrayList;

import rootcmd.Remount;
import rootcmd.RootCopy;
import root.RootShell;
import storage.Mounts;
import util.PathUtil;

public final class ArchiveOps
{
	/**
	 * All access goes through blocks synchronized on this list itself. This lets cancelTask run
	 * from another thread while copies add and remove shells.
	 */
	public static final ArrayList<RootShell> activeTasks = new ArrayList<>(2);

	public static int copyFiles(RootShell shell, FileItem source, FileItem target, int options)
	{
		if (!shell.isAvailable()) return -1;

		register(shell);
		String sourcePath = PathUtil.resolve(source.path);
		String targetPath = PathUtil.resolve(target.path);
		// The fourth argument is whether the target's flags include 4. The second argument, false,
		// is what sets this apart from moveFiles, which passes true.
		int result = RootCopy.copy(shell, false, options, ArchiveUtils.hasFlag(ArchiveUtil.getFlags(target), 4), sourcePath, targetPath);
		unregister(shell);

		return result;
	}

	public static boolean copyEntry(RootShell shell, String source, String sourcePath, String destinationPath, String destinationEntry)
	{
		if (!shell.isAvailable()) return false;

		register(shell);
		source = PathUtil.resolve(source);
		destinationEntry = PathUtil.resolve(destinationEntry);
		// Returns the mount point only when a remount to writable happened, and null otherwise.
		// That is why the read-only restore below is conditional.
		String mountPoint = remount(shell, source, true);
		// The two path arguments are quoted for the shell, while source and destinationEntry are
		// passed resolved but unquoted.
		boolean result = ArchiveUtils.shellCopy(source, shellQuote(sourcePath), shellQuote(destinationPath), destinationEntry, shell, true);
		if (mountPoint != null) remount(shell, mountPoint, false);
		unregister(shell);

		return result;
	}

	public static void register(RootShell shell)
	{
		synchronized(activeTasks)
		{
			activeTasks.add(shell);
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so it's becomes 'it'\''s'. An empty string is returned as is, not as ''.
	 */
	public static String shellQuote(String value)
	{
		int size = value.length();
		if (size == 0) return value;

		StringBuilder result = new StringBuilder(size);
		result.append('\'');
		char c;
		for(int i = 0; i < size; i++)
		{
			c = value.charAt(i);
			if (c == '\'') result.append("'\\''");
			else result.append(c);
		}
		result.append('\'');

		return result.toString();
	}

	public static int moveFiles(RootShell shell, FileItem source, FileItem target, int options)
	{
		if (!shell.isAvailable()) return -1;

		register(shell);
		String sourcePath = PathUtil.resolve(source.path);
		String targetPath = PathUtil.resolve(target.path);
		int result = RootCopy.copy(shell, true, options, ArchiveUtils.hasFlag(ArchiveUtil.getFlags(target), 4), sourcePath, targetPath);
		unregister(shell);

		return result;
	}

	/**
	 * With writable, returns null when the shell is closed, no mount is found, the mount is already
	 * rw or of type 5, or the remount fails. Without writable, filePath is passed as given with no
	 * mount info.
	 */
	public static String remount(RootShell shell, String filePath, boolean writable)
	{
		if (!shell.isAvailable()) return null;

		Mounts.MountInfo info = null;
		if (writable)
		{
			filePath = PathUtil.resolve(filePath);
			info = Mounts.find(filePath, true);
			if (info == null) return null;

			// nothing to remount when the mount is already writable
			boolean flag = false;
			if (info.options != null)
				flag = info.options.contains("rw");

			if (flag || info.getType() == 5)
				return null;

			filePath = info.mountPoint;
		}

		// Without writable, info stays null and filePath is neither resolved nor swapped for a
		// mount point.
		if (Remount.remount(shell, filePath, info, writable) != 0) return null;

		return filePath;
	}

	public static void unregister(RootShell shell)
	{
		synchronized(activeTasks)
		{
			activeTasks.remove(shell);
		}
	}

	/**
	 * Only the first shell with a matching taskId is considered. If it has no active command,
	 * nothing happens.
	 */
	public static void cancelTask(int taskId)
	{
		synchronized(activeTasks)
		{
			for(RootShell shell : activeTasks)
			{
				if (shell.taskId != taskId) continue;

				if (shell.activeCommand != null)
					shell.killCommand(shell.activeCommand);

				break;
			}
		}
	}
}
