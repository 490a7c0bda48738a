package ru.dornezo.zarchiver;

import entries.EntryList;
import entries.FileEntry;
import entries.ParentedFileEntry;
import fs.ArchiveUtil;
import fs.FileItem;
import fs.FileSystem;
import model.FileList;
import settings.Settings;

/**
 * The listing state of one panel: its folder, the entries found there and how they are filtered
 * and sorted. list is swapped under lock.
 */
public class PanelListing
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

	/**
	 * Lists the folder dir through the first back-end that takes it, sorted by sort; an error that
	 * back-end reports goes to message. Runs off the main thread.
	 */
	public FileList listFolder(FileItem dir)
	{
		final EntryList found = new EntryList();
		final FileList list = new FileList(0);
		for (FileSystem fs : ArchiveUtil.getFileSystems())
		{
			if (fs.listDirectory(dir, found, Settings.showHidden ? 32 : 0))
			{
				message = fs.getErrorMessage();
				break;
			}
		}
		for (FileEntry e : found)
			list.add(new ParentedFileEntry(dir, e.name, e.alias, e.type, e.size, e.time));
		ArchiveUtil.applySort(sort, list);
		return list;
	}
}
