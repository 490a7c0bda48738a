/*
 * A result of type 12 that tells the panel at index what to open. target, path and done are set
 * after construction; RefreshCacheTask sets target, for example.
 */
package app.task;

import fs.FileItem;

import worker.ChangeHelper.Result;

public final class OpenResult implements Result
{
	public final int index;
	public final boolean directOpen;
	public boolean done;
	public FileItem target;
	public String path;


	public OpenResult(int index, boolean directOpen)
	{
		this.index = index;
		this.directOpen = directOpen;
		this.done = false;
	}


	@Override
	public int getType()
	{
		return 12;
	}
}
