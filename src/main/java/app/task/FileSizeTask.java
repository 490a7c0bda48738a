/*
 * Background task of type 3 that measures a handle's size through ArchiveUtil.getDetails and
 * reports it, with the task id, as a SizeResult.
 */
package app.task;

import filesystem.RootFileSystem;
import fs.ArchiveUtil;
import fs.FileItem;
import fs.FileSystem;
import root.RootShell;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class FileSizeTask extends BackgroundTask {
	public final FileItem handle;
	public final int taskId;
	public FileSizeTask(FileItem handle, int taskId) {
		this.handle = handle;
		this.taskId = taskId;
	}

	@Override
	public int getTaskId() {
		return taskId;
	}

	@Override
	public int getTaskType() {
		return 3;
	}

	@Override
	public void cancel() {
		// For root handles, cancelling first kills the command that is running in the root shell
		// of the last registered file system, if that file system is a RootFileSystem. The normal
		// cancel follows.
		if(handle.isRoot()) {
			FileSystem[] systems = ArchiveUtil.getFileSystems();
			FileSystem fs = systems[systems.length - 1];
			if(fs instanceof RootFileSystem) {
				RootShell sh = ((RootFileSystem)fs).shell;
				if (sh != null) {
					String cmd = sh.activeCommand;
					if (cmd != null)
						sh.killCommand(cmd);
				}
			}
		}
		super.cancel();
	}

	@Override
	public ChangeHelper.Result doWork() {
		ArchiveUtil.FileDetails details = ArchiveUtil.getDetails(handle, this);
		if(details != null)
			return new SizeResult(taskId, details.size);
		// -1 is the size reported when getDetails returns no details.
		return new SizeResult(taskId, -1L);
	}
}
