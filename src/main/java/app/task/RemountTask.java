/*
 * Remounts the file system holding a path as read-write or read-only through a root shell, and
 * reports the outcome as a RemountResult.
 */
package app.task;

import root.RootShell;
import ru.dornezo.zarchiver.R;
import settings.Settings;
import rootcmd.Remount;
import storage.Mounts;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class RemountTask extends BackgroundTask
{
	public final String path;
	public final boolean writable;

	public RemountTask(String path, boolean writable)
	{
		this.path = path;
		this.writable = writable;
	}

	@Override
	public final int getTaskType()
	{
		return 100;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		final RootShell root = RootShell.open(Settings.rootMode);
		if (!root.isAvailable())
			return new ErrorResult(R.string.OPT_ROOT_NOT_FOUND);

		String path = this.path;
		// When the path lies on a known mount, the mount point is remounted rather than the path
		// itself.
		Mounts.MountInfo mi = Mounts.find(path, true);

		if (mi != null)
			path = mi.mountPoint;
		boolean writable = this.writable;

		int result = Remount.remount(root, path, mi, writable);
		// A zero result is trusted only after the mounts are reloaded. If the presence of "rw" in
		// the options disagrees with writable, the result becomes -1.
		if (result == 0 && mi != null && Mounts.reload(root))
		{
			// Verify that the mount options really changed
			mi = Mounts.find(path, true);
			if (mi != null)
			{
				final String options = mi.options;
				if (((options != null) && options.contains("rw")) != writable)
					result = -1;
			}
		}

		root.close();

		// The device comes from the latest mount lookup and is null when none matched.
		return new RemountResult(this.path, (mi == null ? null : mi.device), this.writable, result, root.lastError);
	}
}
