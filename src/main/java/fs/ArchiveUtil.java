package fs;

import app.util.EntryComparator;

import archive.ArchiveFileSystem;

import common.ArchiveUtils;

import filesystem.LocalFileProvider;
import filesystem.RootFileSystem;

import java.util.Arrays;
import java.util.Collections;

import model.FileList;

import provider.remote.RemotePluginHandler;

import util.CancelSignal;

import vfs.saf.SafFileSystem;

/**
 * The storage back-ends, asked in this order (archives first): the first that serves an item answers. The root
 * shell comes last, for what the others cannot reach.
 */
public final class ArchiveUtil
{
	private static final FileSystem[] fileSystems = {new ArchiveFileSystem(), new LocalFileProvider(), new SafFileSystem(), new RemotePluginHandler(), new RootFileSystem()};

	public static FileSystem[] getFileSystems()
	{
		return fileSystems;
	}

	/** Details of the item, a folder's summed over its tree; null when no back-end has them. */
	public static FileDetails getDetails(FileItem item, CancelSignal cancel)
	{
		for (FileSystem fs : fileSystems)
		{
			final FileDetails details = fs.getInfo(item, cancel);
			if (details != null)
				return details;
		}
		return null;
	}

	public static DiskStat getDiskStat(FileItem item)
	{
		for (FileSystem fs : fileSystems)
		{
			final DiskStat stat = fs.getSpaceInfo(item);
			if (stat != null)
				return stat;
		}
		return null;
	}

	/** Searches below path, in its subfolders too with subfolders. */
	public static void find(FileItem path, String mask, int[] types, boolean subfolders, FindCallback callback, CancelSignal cancel)
	{
		for (FileSystem fs : fileSystems)
			if (fs.find(path, mask, types, subfolders ? 0 : 1, callback, cancel))
				return;
	}

	/** The feature bits of the back-end serving the item, 0 when none does. */
	public static int getFlags(FileItem item)
	{
		for (FileSystem fs : fileSystems)
			if (fs.supports(item))
				return fs.getFeatures(item);
		return 0;
	}

	/** The file types (numbers as ArchiveUtils.getFileType gives them) among search filters; null for none. */
	public static int[] getFilterTypes(String[] filters)
	{
		if (filters == null)
			return null;
		final int[] types = new int[filters.length];
		int n = 0;
		for (String filter : filters)
		{
			final int type = ArchiveUtils.parseInt(-1, filter);
			if (type >= 0)
				types[n++] = type;
		}
		return n == 0 ? null : Arrays.copyOf(types, n);
	}

	/**
	 * Sorts the listing by sort: bits 0xf0 the field (0 name, 16 type, 32 size, 48 date), bit 8
	 * descending.
	 */
	@SuppressWarnings("unchecked")
	public static void applySort(int sort, FileList list)
	{
		final int[] modes = {2, 6, 4, 0};
		Collections.sort(list.entries, new EntryComparator(modes[sort >> 4 & 3], ArchiveUtils.hasFlag(sort, 8)));
	}

	/** Whether the name's file type is one of types; any name is when types is null. */
	public static boolean matchesFilter(String name, int[] types)
	{
		if (types == null)
			return true;
		final int type = ArchiveUtils.getFileType(name);
		for (int t : types)
			if (t == type)
				return true;
		return false;
	}

	/** Free and total bytes of the storage holding an item. */
	public static final class DiskStat
	{
		public final String label;
		public final long free;
		public final long total;

		public DiskStat(String label, long free, long total)
		{
			this.label = label;
			this.free = free;
			this.total = total;
		}
	}

	/**
	 * What a back-end tells about an item or a group of items. Times are in milliseconds;
	 * permissions hold the octal digits as a decimal number, 755 for rwxr-xr-x.
	 */
	public static final class FileDetails
	{
		public long size;
		public int count;
		public long modified;
		public boolean isFile;
		public boolean hasFolders;
		public boolean link;
		public int mode;
		public int permissions;
		public String owner;
		public String group;
	}

	/** Receives the hits of a search: the folder, the name and the back-end's id of each. */
	public interface FindCallback
	{
		void onFound(FileDetails details, FileItem folder, String name, String id);

		void onProgress(int percent);
	}
}
