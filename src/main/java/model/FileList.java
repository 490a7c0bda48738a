package model;

import java.util.ArrayList;

import entries.FileEntry2;

/** The entries of one panel's listing; size counts them. */
public class FileList
{
	public final ArrayList<FileEntry2> entries;
	public int size;

	public FileList(int capacity)
	{
		entries = new ArrayList<>(capacity);
	}

	public FileList(FileList other)
	{
		entries = new ArrayList<>(other.entries);
		size = other.size;
	}

	public void add(FileEntry2 entry)
	{
		entries.add(entry);
		size++;
	}
}
