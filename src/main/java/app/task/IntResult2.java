package app.task;

import worker.ChangeHelper.Result;

public final class IntResult2 implements Result
{

	public int progress;
	public final int code;


	public IntResult2(int code)
	{
		this.code = code;
	}


	@Override
	public int getType()
	{
		return 17;
	}
}
