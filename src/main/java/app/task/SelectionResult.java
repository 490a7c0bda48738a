package app.task;

import ru.dornezo.zarchiver.ArchiveEntry;

import worker.ChangeHelper.Result;

public final class SelectionResult implements Result
{

	public final ArchiveEntry entry;
	public final boolean selected;


	public SelectionResult(ArchiveEntry entry, boolean selected)
	{
		this.entry = entry;
		this.selected = selected;
	}


	@Override
	public int getType()
	{
		return 9;
	}
}
