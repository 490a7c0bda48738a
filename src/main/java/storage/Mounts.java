package storage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import root.RootShell;

/** The mount table, read from /proc/mounts. */
public final class Mounts
{
	private static final List<String> READ_ONLY_TYPES = Arrays.asList("erofs", "squashfs", "iso9660", "cramfs", "romfs");

	private static ArrayList<MountInfo> mounts;

	public static final class MountInfo
	{
		public String device;
		public String mountPoint;
		public String type;
		/** Comma separated, e.g. "rw,relatime". */
		public String options;

		/** 5 for a file system that is read-only by design, 0 otherwise. */
		public int getType()
		{
			return READ_ONLY_TYPES.contains(type) ? 5 : 0;
		}
	}

	/**
	 * The mount whose mount point holds path (the deepest one), or with within false only a mount
	 * at path itself; null when there is none.
	 */
	public static synchronized MountInfo find(String path, boolean within)
	{
		if (mounts == null)
		{
			try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts")))
			{
				final ArrayList<String> lines = new ArrayList<>();
				String line;
				while ((line = reader.readLine()) != null) lines.add(line);
				mounts = parse(lines);
			} catch (IOException e)
			{
				return null;
			}
		}
		MountInfo found = null;
		for (MountInfo info : mounts)
		{
			final String point = info.mountPoint;
			final boolean holds = path.equals(point)
					|| within && path.startsWith(point.endsWith("/") ? point : point + "/");
			// a later mount over the same point hides the earlier one
			if (holds && (found == null || point.length() >= found.mountPoint.length())) found = info;
		}
		return found;
	}

	/** Reads the table again, as the shell sees it. */
	public static boolean reload(RootShell shell)
	{
		if (!shell.exec("cat /proc/mounts")) return false;
		final ArrayList<String> lines = new ArrayList<>();
		String line;
		while ((line = shell.readLine(true)) != null) lines.add(line);
		if (shell.exitCode != 0) return false;
		synchronized (Mounts.class)
		{
			mounts = parse(lines);
		}
		return true;
	}

	private static ArrayList<MountInfo> parse(List<String> lines)
	{
		final ArrayList<MountInfo> list = new ArrayList<>(lines.size());
		for (String line : lines)
		{
			final String[] parts = line.split(" ");
			if (parts.length < 4) continue;
			final MountInfo info = new MountInfo();
			info.device = unescape(parts[0]);
			info.mountPoint = unescape(parts[1]);
			info.type = parts[2];
			info.options = parts[3];
			list.add(info);
		}
		return list;
	}

	/** Undoes the octal escapes (\040 for a space) of the table's fields. */
	private static String unescape(String field)
	{
		final StringBuilder text = new StringBuilder(field.length());
		for (int i = 0; i < field.length(); i++)
		{
			final char c = field.charAt(i);
			if (c == '\\' && i + 3 < field.length() && field.substring(i + 1, i + 4).matches("[0-7]{3}"))
			{
				text.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
				i += 3;
			} else text.append(c);
		}
		return text.toString();
	}
}
