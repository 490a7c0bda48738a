/*
 * Holds a panel's entries with a count that add keeps in step; the copy constructor copies the
 * entries but takes the count over unchanged.
 */
package model;

import entries.FileEntryList;

/** The entries of one panel's listing; size counts them. */
public class FileList
{
	public final FileEntryList entries;
	public int size;

	public FileList(int capacity)
	{
		entries = new FileEntryList(capacity);
	}

	public FileList(FileEntryList entries)
	{
		this.entries = entries;
		size = entries.size();
	}

	public FileList(FileList other)
	{
		entries = new FileEntryList(other.entries.size());
		entries.addAll(other.entries);
		size = other.size;
	}

	public void add(entries.ParentedFileEntry entry)
	{
		entries.add(entry);
		size++;
	}
}
