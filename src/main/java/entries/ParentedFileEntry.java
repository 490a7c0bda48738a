package entries;

import fs.FileItem;

/**
 * An entry that knows its folder, for lists whose entries come from several folders. Size comes
 * before time in the constructor.
 */
public final class ParentedFileEntry extends FileEntry
{
	public final FileItem parent;
	public Info info;

	public ParentedFileEntry(FileItem parent, String name, String alias, byte type, long size, long time)
	{
		super(name, alias, type, (byte) 0, time, size);
		this.parent = parent;
	}

	public static final class Info
	{
		public String title;
	}
}
