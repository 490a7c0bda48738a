/*
 * Background task of type 0 that walks an existing entry list for one directory handle and fills
 * in details according to mode flags. Flag 256 sets each entry's parent path to the handle path
 * plus a slash. Flag 512 uses the first file system that supports the handle to look up plain
 * files that have no hashInfo yet, but only if that file system reports feature 16. The loop stops
 * early once cancel() has set the cancelled flag.
 */
package app.task;

import java.util.concurrent.atomic.AtomicBoolean;

import app.install.HandleInfo;
import entries.EntryList;
import entries.FileEntry;
import fs.ArchiveUtil;
import fs.FileItem;
import fs.FileSystem;
import common.ArchiveUtils;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class SearchTask extends BackgroundTask {
	public final FileItem handle;
	public final int mode;
	public final int taskId;
	public final AtomicBoolean cancelled;
	public final EntryList entries;
	public SearchTask(FileItem handle, EntryList lst, int mode, int taskId) {
		this.handle = handle;
		this.entries = lst;
		this.mode = mode;
		this.taskId = taskId;
		cancelled = new AtomicBoolean(false);
	}

	@Override
	public void cancel() {
		cancelled.set(true);
		super.cancel();
	}

	@Override
	public int getTaskId() {
		return taskId;
	}

	@Override
	public int getTaskType() {
		return 0;
	}
	@Override
	public ChangeHelper.Result doWork() {
		String path = handle.path + "/";
		final boolean pathMode = ArchiveUtils.hasFlag(mode, 256);
		boolean hashMode = ArchiveUtils.hasFlag(mode, 512);
		FileSystem fs = null;
		if(hashMode) {
			for(FileSystem system : ArchiveUtil.getFileSystems()) {
				if(system.supports(handle)) {
					fs = system;
					break;
				}
			}
			// Hash mode turns off when no file system supports the handle or feature bit 16 is
			// missing, so fs is non-null wherever hashMode is used below.
			hashMode = fs != null && ArchiveUtils.hasFlag(fs.getFeatures(handle), 16);
		}
		for(FileEntry entry : entries) {
			if(cancelled.get())
				break;
			if(hashMode && entry.isFile() && !entry.isLink() && entry.hashInfo == null) {
				int index = fs.lookup(entry.name, handle);
				// A negative index leaves hashInfo null.
				if(index >= 0)
					entry.hashInfo = new HandleInfo(index);
				// entries handled by the hash lookup skip the path update
				continue;
			}
			if(pathMode)
				entry.setParentPath(path);
		}
		return null;
	}
}
