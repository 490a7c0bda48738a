/*
 * Carries one int that doubles as its type, since getType returns the value itself.
 */
package app.task;

import worker.ChangeHelper;

public final class IntResult implements ChangeHelper.Result
{
	public final int result;

	public IntResult(int result)
	{
		this.result = result;
	}

	@Override
	public final int getType()
	{
		return result;
	}
}
