package common;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

import root.RootShell;

import text.Codepage;

/**
 * String, path and flag helpers. Paths use '/' and carry no trailing slash, except "/" itself.
 */
public final class ArchiveUtils
{
	private static final String[] ARCHIVE_TYPES = {"zip", "7z", "rar", "tar", "gz", "bz2", "xz"};
	private static final HashMap<String, Integer> FILE_TYPES = new HashMap<>();

	static
	{
		addFileType(6, "apk");
		addFileType(7, "mp3 ogg flac wav m4a aac opus");
		addFileType(9, "jpg jpeg png gif bmp webp heic heif");
		addFileType(13, "pdf");
		addFileType(14, "mp4 mkv avi 3gp webm mov");
		addFileType(15, "fb2 epub");
		addFileType(20, "apks xapk apkm");
	}

	private static void addFileType(int type, String extensions)
	{
		for (String ext : extensions.split(" "))
			FILE_TYPES.put(ext, type);
	}

	/** True when every bit of flag is set in value. */
	public static boolean hasFlag(int value, int flag)
	{
		return (value & flag) == flag;
	}

	/** True when at least one bit of flags is set in value. */
	public static boolean hasAnyFlag(int value, int flags)
	{
		return (value & flags) != 0;
	}

	private static String trimSlash(String path)
	{
		int end = path.length();
		while (end > 1 && path.charAt(end - 1) == '/')
			end--;
		return path.substring(0, end);
	}

	/** The last path element: "/a/b.zip" and "/a/b.zip/" give "b.zip". */
	public static String getName(String path)
	{
		path = trimSlash(path);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** "/a/b" gives "/a", "/a" gives "/", and a name without a slash gives "". */
	public static String getParent(String path)
	{
		path = trimSlash(path);
		int slash = path.lastIndexOf('/');
		if (slash > 0)
			return path.substring(0, slash);
		return slash == 0 && path.length() > 1 ? "/" : "";
	}

	/** The lower-case text after the name's last dot, or "" when the name has none. */
	public static String getExtension(String path)
	{
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/** Null when either part is null. Exactly one '/' joins the parts. */
	public static String joinPath(String dir, String name)
	{
		if (dir == null || name == null)
			return null;
		boolean slashEnd = dir.endsWith("/");
		boolean slashStart = name.startsWith("/");
		if (slashEnd && slashStart)
			return dir + name.substring(1);
		return slashEnd || slashStart ? dir + name : dir + "/" + name;
	}

	public static String addTrailingSlash(String path)
	{
		return path.endsWith("/") ? path : path + "/";
	}

	/** A relative path with '/' between its folders: "\\a//b/" and "/a/b" give "a/b". */
	public static String normalizePath(String path)
	{
		return path.replace('\\', '/').replaceAll("/{2,}", "/").replaceAll("^/|/$", "");
	}

	/** The file name at the end of a path in either separator. */
	public static String normalizeName(String path)
	{
		return getName(normalizePath(path));
	}

	/** def when text is null or not a decimal number. */
	public static long parseLong(long def, String text)
	{
		try
		{
			return Long.parseLong(text.trim());
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	/** def when text is null or not a decimal number. */
	public static int parseInt(int def, String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	/**
	 * Natural order ignoring case: runs of digits compare by value, so "file2" sorts before
	 * "file10".
	 */
	public static int compareNames(String a, String b)
	{
		int i = 0, j = 0;
		final int na = a.length(), nb = b.length();
		while (i < na && j < nb)
		{
			char ca = a.charAt(i), cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb))
			{
				int si = i, sj = j;
				while (si < na - 1 && a.charAt(si) == '0' && Character.isDigit(a.charAt(si + 1)))
					si++;
				while (sj < nb - 1 && b.charAt(sj) == '0' && Character.isDigit(b.charAt(sj + 1)))
					sj++;
				i = si;
				j = sj;
				while (i < na && Character.isDigit(a.charAt(i)))
					i++;
				while (j < nb && Character.isDigit(b.charAt(j)))
					j++;
				if (i - si != j - sj)
					return (i - si) - (j - sj);
				int c = a.substring(si, i).compareTo(b.substring(sj, j));
				if (c != 0)
					return c;
			}
			else
			{
				int c = Character.toLowerCase(ca) - Character.toLowerCase(cb);
				if (c != 0)
					return c;
				i++;
				j++;
			}
		}
		return (na - i) - (nb - j);
	}

	/** The native descriptor number of a FileOutputStream, or -1 when it cannot be read. */
	public static int getDescriptor(OutputStream out)
	{
		try
		{
			FileDescriptor fd = ((FileOutputStream) out).getFD();
			Field field = findField(FileDescriptor.class, "descriptor");
			return field != null ? field.getInt(fd) : -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/** The named field of cls or one of its superclasses, made accessible; null when missing. */
	public static Field findField(Class<?> cls, String name)
	{
		for (; cls != null; cls = cls.getSuperclass())
		{
			try
			{
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException ignored)
			{
			}
			catch (RuntimeException e)
			{
				return null;
			}
		}
		return null;
	}

	/** The archive type the archiver is opened with, from the extension; -1 lets it detect the type. */
	public static int getArchiveType(String path)
	{
		String ext = getExtension(path);
		for (int i = 0; i < ARCHIVE_TYPES.length; i++)
			if (ARCHIVE_TYPES[i].equals(ext))
				return i;
		return -1;
	}

	/**
	 * The preview type from the extension: 6 apk, 7 audio, 9 image, 13 pdf, 14 video, 15 book,
	 * 20 apk bundle, 0 for anything else.
	 */
	public static int getFileType(String name)
	{
		Integer type = FILE_TYPES.get(getExtension(name));
		return type != null ? type : 0;
	}

	/** Images that may carry EXIF data. */
	public static boolean isExifType(String name)
	{
		String ext = getExtension(name);
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("heic") || ext.equals("heif");
	}

	/** Other images, whose decode reads the stream twice. */
	public static boolean isSeekableType(String name)
	{
		return getFileType(name) == 9 && !isExifType(name);
	}

	/** The character set named before the extension, as in "notes.cp866.zip", or "" for none. */
	public static String getCodepageName(String name)
	{
		final String[] parts = name.split("\\.");
		return parts.length > 2 && findCodepage(0, parts[parts.length - 2]) != null ? parts[parts.length - 2] : "";
	}

	/** The codepage of that name, or null when there is none. */
	public static Codepage findCodepage(int flags, String name)
	{
		try
		{
			return new Codepage(Charset.forName(name));
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * Copies quotedSource over quotedDestination in the shell, onto the mount that holds source
	 * (which the caller made writable); entry is the path the copy gets there. With wait, true
	 * once the copy exited with 0; without, once it was started.
	 */
	public static boolean shellCopy(String source, String quotedSource, String quotedDestination, String entry, RootShell shell, boolean wait)
	{
		if (!shell.exec("cp -f " + quotedSource + " " + quotedDestination))
			return false;
		if (!wait)
			return true;
		shell.waitResult(false);
		return shell.exitCode == 0;
	}

	/** chown user:group on path through the shell, with recursive for the whole tree; true when it exited with 0. */
	public static boolean chown(RootShell shell, String path, String user, String group, boolean recursive)
	{
		if (!shell.exec("chown " + (recursive ? "-R " : "") + RootShell.quote(user + ":" + group) + " " + RootShell.quote(path)))
			return false;
		shell.waitResult(false);
		return shell.exitCode == 0;
	}
}
