/*
 * Result of type 17 carrying a task's code and a progress value set afterwards.
 */
package app.task;

import worker.ChangeHelper.Result;

public final class ProgressResult implements Result
{

	public int progress;
	public final int code;


	public ProgressResult(int code)
	{
		this.code = code;
	}


	@Override
	public int getType()
	{
		return 17;
	}
}
