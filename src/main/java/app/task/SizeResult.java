/*
 * Carries a request code and a long size from a background task to the receiver under type 7.
 */
package app.task;

import worker.ChangeHelper;

public final class SizeResult implements ChangeHelper.Result
{
	public final int code;
	public final long size;

	public SizeResult(int code, long size)
	{
		this.code = code;
		this.size = size;
	}

	@Override
	public final int getType()
	{
		return 7;
	}
}
