package entries;

import java.util.ArrayList;

/** Entries from any folders, each with its own parent. */
public final class FileEntryList extends ArrayList<ParentedFileEntry>
{
	public FileEntryList(int capacity)
	{
		super(capacity);
	}

	public void append(ParentedFileEntry entry)
	{
		add(entry);
	}
}
