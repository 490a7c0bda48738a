/*
 * Carries a code and an ArchiveUtil.DiskStat from a background task to the receiver, reported
 * under type 6.
 */
package app.task;

import fs.ArchiveUtil;
import worker.ChangeHelper;

public final class DiskStatResult implements ChangeHelper.Result
{
	public final int code;
	public final ArchiveUtil.DiskStat stat;

	public DiskStatResult(int code, ArchiveUtil.DiskStat stat)
	{
		this.code = code;
		this.stat = stat;
	}

	@Override
	public final int getType()
	{
		return 6;
	}
}
