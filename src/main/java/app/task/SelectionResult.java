/*
 * A result of type 9 that carries a panel listing together with its becameEmpty flag for the
 * receiver.
 */
package app.task;

import ru.dornezo.zarchiver.PanelListing;

import worker.ChangeHelper.Result;

public final class SelectionResult implements Result
{

	public final PanelListing entry;
	public final boolean becameEmpty;


	public SelectionResult(PanelListing entry, boolean becameEmpty)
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
