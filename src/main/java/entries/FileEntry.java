package entries;

import app.install.HandleInfo;
import fs.FileItem;

/**
 * One entry of a folder listing. The type is 4 for a folder, 3 for the ".." link and -1 for a
 * file (0 when not known); the label after it is the folder's kind or access mark. A size of -2
 * marks a link whose size is not known.
 */
public class FileEntry
{
	public String name;
	/** The back-end's id of the entry, or null. */
	public final String alias;
	public final byte type;
	public final byte label;
	public final long time;
	public long size;
	/** The file kind found from the name, 0 until known. */
	public int kind;
	public int iconId = -1;
	public Object thumbnail;
	/** The entry's full path, once setParentPath has been called. */
	public String path;
	public HandleInfo hashInfo;

	public FileEntry(String name, String alias, byte type, byte label, long time, long size)
	{
		this.name = name;
		this.alias = alias;
		this.type = type;
		this.label = label;
		this.time = time;
		this.size = size;
	}

	public FileEntry(String name, byte type, byte label, long time, long size)
	{
		this(name, null, type, label, time, size);
	}

	public FileEntry(String name, byte type)
	{
		this(name, null, type, (byte) 0, 0L, 0L);
	}

	public byte getType()
	{
		return type;
	}

	public long getTime()
	{
		return time;
	}

	/** True for folders and for the ".." link. */
	public boolean isDirectory()
	{
		return type == 4 || type == 3;
	}

	public boolean isParentLink()
	{
		return type == 3;
	}

	public boolean isFile()
	{
		return type == -1;
	}

	public boolean isLink()
	{
		return size == -2L;
	}

	/** parent must end with a separator. */
	public void setParentPath(String parent)
	{
		path = parent + name;
	}

	/** A key for this entry in folder, e.g. for cached thumbnails. */
	public int getId(FileItem folder)
	{
		return 31 * folder.hashCode() + name.hashCode();
	}
}
