/*
 * Background task of type 1002: action 0 removes a cached file along with its .hash sidecar, and
 * action 1 sets the cached file's modification time to now.
 */
package app.task;

import java.io.File;

import worker.BackgroundTask;
import worker.ChangeHelper;

public final class DeleteHashTask extends BackgroundTask {
	public final String path;
	public final int action;
	public DeleteHashTask(int action, String cachepath) {
		this.path = cachepath;
		this.action = action;
	}

	@Override
	public int getTaskType() {
		return 1002;
	}

	@Override
	public ChangeHelper.Result doWork() {
		if(action == 0) {
			File hash = new File(path + ".hash");
			if(hash.exists())
				if(hash.delete()) {
					File file = new File(path);
					file.delete();
				}
		} else if(action == 1) {
			new File(path).setLastModified(System.currentTimeMillis());
		}
		return null;
	}

}
