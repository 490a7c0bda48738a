package app.task;

import filesystem.RootFileSystem;
import files.ArchiveUtil;
import files.FileItem;
import files.FileSystem;
import shell.RootShell;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class ChecksumTask extends BackgroundTask {
	public final FileItem handle;
	public final int taskId;
	public ChecksumTask(FileItem handle, int taskId) {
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
		if(handle.needsRoot()) {
			// Only the last registered file system is checked. If it is a RootFileSystem, its
			// running shell command is killed before the normal cancel.
			FileSystem[] tmp = ArchiveUtil.fileSystems;
			FileSystem fs = tmp[tmp.length - 1];
			if(fs instanceof RootFileSystem) {
				RootShell sh = ((RootFileSystem)fs).shell;
				if (sh != null) {
					String cmd = sh.command;
					if (cmd != null)
						sh.killCommand(cmd);
				}
			}
		}
		super.cancel();
	}

	@Override
	public ChangeHelper.Result process() {
		ArchiveUtil.FileDetails fd = ArchiveUtil.getDetails(handle, this);
		if(fd != null)
			return new PositionResult(taskId, fd.size);
		// -1 marks that no details were obtained. It is still tagged with taskId so the result can
		// be matched.
		return new PositionResult(taskId, -1L);
	}
}
