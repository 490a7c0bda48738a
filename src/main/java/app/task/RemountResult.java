package app.task;

import worker.ChangeHelper;

/**
 * Result of type 11: a remount of the mount holding path, its device, the state asked for, the
 * outcome (0 done) and the shell's error text.
 */
public final class RemountResult implements ChangeHelper.Result
{
	public final String path;
	public final String device;
	public final boolean writable;
	public final int result;
	public final String error;

	public RemountResult(String path, String device, boolean writable, int result, String error)
	{
		this.path = path;
		this.device = device;
		this.writable = writable;
		this.result = result;
		this.error = error;
	}

	@Override
	public final int getType()
	{
		return 11;
	}
}
