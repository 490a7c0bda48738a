/*
 * A result of type 4 holding either a literal message or a string resource id; the unused one is
 * null or 0.
 */
package app.task;

import worker.ChangeHelper.Result;

public final class ErrorResult implements Result
{

	public final String message;
	public final int messageId;


	public ErrorResult(String message)
	{
		this.message = message;
		this.messageId = 0;
	}


	public ErrorResult(int resId)
	{
		this.message = null;
		this.messageId = resId;
	}


	@Override
	public int getType()
	{
		return 4;
	}
}
