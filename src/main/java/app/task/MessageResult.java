/*
 * Carries a request code and a text, such as RenameTask's new name, to the receiver under type 10.
 */
package app.task;

import worker.ChangeHelper;

public final class MessageResult implements ChangeHelper.Result
{
	public final int code;
	public final String message;

	public MessageResult(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	@Override
	public final int getType()
	{
		return 10;
	}
}
