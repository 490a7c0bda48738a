package storage;

import android.os.Build;

import fs.FileItem;

/** Places paths on the storage volumes. */
public final class PathParser
{
	/**
	 * For a path on a storage volume: the volume's folder, its id and the path inside it ("" for
	 * the folder itself); null for other paths.
	 */
	public static String[] split(String path)
	{
		for (ProviderUtils.VolumeInfo volume : ProviderUtils.getVolumes())
		{
			final String root = volume.rootPath;
			if (path.equals(root) || path.startsWith(root + "/"))
				return new String[] {root, volume.id, path.substring(Math.min(path.length(), root.length() + 1))};
		}
		return null;
	}

	/** For a "/SAF/&lt;volume&gt;/..." path: the volume id, "/SAF/&lt;volume&gt;" and the path inside it; null for other paths. */
	public static String[] parse(String path)
	{
		final int slash = path.indexOf('/', 5);
		if (!path.startsWith("/SAF/") || slash == 5)
			return null;
		return slash < 0 ? new String[] {path.substring(5), path, ""} : new String[] {path.substring(5, slash), path.substring(0, slash), path.substring(slash + 1)};
	}

	/** 1 for a path on a storage volume, 0 for the rest. */
	public static int getPathType(String path)
	{
		return split(path) == null ? 0 : 1;
	}

	/**
	 * getPathType of a device item's path, 0 for other items; with restricted, 2 for the app
	 * storage folders Android/data and Android/obb and what they hold.
	 */
	public static int getItemType(FileItem item, boolean restricted)
	{
		final String[] parts = item.isOnDisk() ? split(item.path) : null;
		if (parts == null)
			return 0;
		final String rel = parts[2] + "/";
		return restricted && (rel.startsWith("Android/data/") || rel.startsWith("Android/obb/")) ? 2 : 1;
	}

	/** Whether the path lies in a volume's app storage folders, which Android 11 keeps from other apps. */
	public static boolean isRestricted(String path)
	{
		return getItemType(new FileItem(path), true) == 2;
	}

	/**
	 * The volume holding path when it is written through a document tree: a removable volume, or
	 * from Android 11 the app folders in Android/data and Android/obb; null otherwise.
	 */
	public static ProviderUtils.VolumeInfo findMount(String path)
	{
		final ProviderUtils.VolumeInfo volume = ProviderUtils.findStorage(path);
		if (volume == null)
			return null;
		return (volume.flags & 4) != 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isRestricted(path) ? volume : null;
	}
}
