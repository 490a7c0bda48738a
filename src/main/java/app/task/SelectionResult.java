package app.task;

import ru.dornezo.zarchiver.ArchiveEntry;

import worker.ChangeHelper.Result;

public final class SelectionResult implements Result
{

	public final ArchiveEntry entry;
	public final boolean becameEmpty;


	public SelectionResult(ArchiveEntry entry, boolean becameEmpty)
	{
		this.entry = entry;
		this.becameEmpty = becameEmpty;
	}


	@Override
	public int getType()
	{
		return 9;
	}
}
