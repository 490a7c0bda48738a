/*
 * Background task of type 104 that reloads Access with true and reports completion as
 * IntResult(0).
 */
package app.task;

import fileio.Access;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class MountsReloadTask extends BackgroundTask {
	@Override
	public ChangeHelper.Result doWork() {
		Access.reload(true);
		return new IntResult(0);
	}
	@Override
	public int getTaskType() {
		return 104;
	}
}
