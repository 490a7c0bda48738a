package ru.dornezo.zarchiver;

import fs.FileItem;
import model.FileList;

/**
 * The listing state of one panel: its folder, the entries found there and how they are filtered
 * and sorted. list is swapped under lock.
 */
public class ArchiveEntry
{
	public int id;
	/** Bit 4: the folder lies inside an archive. */
	public int flags;
	/** Null until the panel is given a folder. */
	public FileItem path;
	public FileList list = new FileList(0);
	public final Object lock = new Object();
	public String[] filters;
	public String mask;
	public int sort;
	/** String id shown for an empty list. */
	public int message;

	public boolean hasFlag(int flag)
	{
		return (flags & flag) == flag;
	}

	public boolean isPlaceholder()
	{
		return path == null;
	}
}
