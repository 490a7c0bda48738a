/*
 * Background task of type 4 that asks ArchiveUtil for the disk statistics of one handle and wraps
 * them, with the caller's task id, in a DiskStatResult.
 */
package app.task;

import fs.ArchiveUtil;
import fs.FileItem;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class DiskStatTask extends BackgroundTask {
	public final FileItem handle;
	public final int taskId;
	public DiskStatTask(FileItem handle, int taskId) {
		this.handle = handle;
		this.taskId = taskId;
	}

	@Override
	public int getTaskId() {
		return taskId;
	}

	@Override
	public int getTaskType() {
		return 4;
	}
	@Override
	public ChangeHelper.Result doWork() {
		ArchiveUtil.DiskStat stat = ArchiveUtil.getDiskStat(handle);
		if(stat != null)
			return new DiskStatResult(taskId, stat);
		// Missing statistics give a null result, not an empty DiskStatResult.
		return null;
	}
}
