/*
 * A result of type 3 that carries an integer code to whoever receives it.
 */
package app.task;

import worker.ChangeHelper.Result;

public final class CodeResult implements Result
{

	public final int code;


	public CodeResult(int code)
	{
		this.code = code;
	}


	@Override
	public int getType()
	{
		return 3;
	}
}
