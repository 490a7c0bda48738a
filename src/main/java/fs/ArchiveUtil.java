package fs;

public final class ArchiveUtil
{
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
