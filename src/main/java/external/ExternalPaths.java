package external;

import java.io.File;

/**
 * A mount that mirrors the device's folders below mountPrefix, where the app may read the
 * folders storage policy hides from it. Empty where the device has none.
 */
public final class ExternalPaths
{
	public static String mountPrefix = "";

	/** Whether the volume of parts (as PathParser.split gives them) is mirrored. */
	public static boolean isAccessible(String[] parts)
	{
		return !mountPrefix.isEmpty() && new File(mountPrefix + parts[0]).isDirectory();
	}

	/** The mirror of path, which lies relative inside its volume. */
	public static String toRealPath(String path, String relative)
	{
		return mountPrefix + path;
	}
}
