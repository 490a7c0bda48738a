package command;

import common.ArchiveUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import root.RootShell;

/**
 * Stats paths through a shell with find and stat. Each entry comes as one line
 * "~ name size mtime owner group mode perms", tab separated.
 */
public final class Finder
{
	private static final String FORMAT = " -c '~\t%n\t%s\t%Y\t%U\t%G\t%f\t%a'";

	public static final class Match
	{
		public String name;
		public boolean isDir;
		public boolean link;
		/** Modification time in ms. */
		public long modified;
		public long size;
		/** st_mode. */
		public int mode;
		/** Permission bits written as octal digits, e.g. 755. */
		public int perms;
		public String owner;
		public String group;
	}

	/**
	 * Adds path itself to out, or with flag 8 its children (by name; dot entries only with flag 4).
	 * A link reports the type of its target, and with follow also its size and time. False when the
	 * shell is missing or the lookup failed with nothing found.
	 */
	public static boolean find(RootShell shell, ArrayList<Match> out, String path, int flags, boolean follow)
	{
		if (ArchiveUtils.hasFlag(flags, 8))
			return run(shell, out, "", "find " + RootShell.quote(path + "/") + " -mindepth 1 -maxdepth 1"
					+ (ArchiveUtils.hasFlag(flags, 4) ? "" : " ! -name '.*'") + " -exec stat" + FORMAT + " {} +", true, follow);
		return run(shell, out, "", "stat" + FORMAT + " " + RootShell.quote(path), false, follow);
	}

	/** Like find for each of names, taken relative to baseDir unless it is empty. */
	public static boolean findByNames(RootShell shell, ArrayList<Match> out, String baseDir, String[] names, int flags, boolean follow)
	{
		final StringBuilder args = new StringBuilder();
		for (String name : names) args.append(' ').append(RootShell.quote(name));
		return run(shell, out, baseDir.isEmpty() ? "" : "cd " + RootShell.quote(baseDir) + " && ", "stat" + FORMAT + args, false, follow);
	}

	private static boolean run(RootShell shell, ArrayList<Match> out, String cd, String command, boolean baseNames, boolean follow)
	{
		if (shell == null || !shell.exec(cd + command)) return false;
		final int start = out.size();
		final HashMap<String, Match> links = new HashMap<>();
		String line;
		while ((line = shell.readLine(true)) != null)
		{
			final Match match = parse(line);
			if (match == null) continue;
			if (match.link) links.put(match.name, match);
			if (baseNames) match.name = match.name.substring(match.name.lastIndexOf('/') + 1);
			out.add(match);
		}
		final boolean result = shell.exitCode == 0 || out.size() > start;
		if (links.isEmpty()) return result;
		final StringBuilder args = new StringBuilder();
		for (String name : links.keySet()) args.append(' ').append(RootShell.quote(name));
		if (shell.exec(cd + "stat -L" + FORMAT + args))
		{
			while ((line = shell.readLine(true)) != null)
			{
				final Match target = parse(line);
				final Match match = target == null ? null : links.get(target.name);
				if (match == null) continue;
				match.isDir = target.isDir;
				if (follow)
				{
					match.size = target.size;
					match.modified = target.modified;
				}
			}
		}
		return result;
	}

	private static Match parse(String line)
	{
		final String[] parts = line.split("\t", -1);
		final int n = parts.length;
		if (n < 8 || !"~".equals(parts[0])) return null;
		final Match match = new Match();
		try
		{
			match.size = Long.parseLong(parts[n - 6]);
			match.modified = Long.parseLong(parts[n - 5]) * 1000L;
			match.mode = Integer.parseInt(parts[n - 2], 16);
			match.perms = Integer.parseInt(parts[n - 1]);
		} catch (NumberFormatException e)
		{
			return null;
		}
		// a name may hold tabs itself
		match.name = String.join("\t", Arrays.copyOfRange(parts, 1, n - 6));
		match.owner = parts[n - 4];
		match.group = parts[n - 3];
		match.isDir = (match.mode & 0170000) == 0040000;
		match.link = (match.mode & 0170000) == 0120000;
		return match;
	}
}
