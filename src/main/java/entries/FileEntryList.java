package entries;

import java.util.ArrayList;

/** Entries from any folders, each with its own parent. */
public final class FileEntryList extends ArrayList<FileEntry2>
{
	public FileEntryList(int capacity)
	{
		super(capacity);
	}

	public void append(FileEntry2 entry)
	{
		add(entry);
	}
}
