/*
 * Applies a chmod mode, an owner change or both to each name through a root shell, chosen by bits
 * 1 and 2 of options.flags. Each name is resolved against files[i] when several parents are given,
 * and against files[0] otherwise. If no root shell is available, it returns OPT_ROOT_NOT_FOUND.
 * Full success returns null.
 */
package app.task;

import common.ArchiveUtils;

import app.dialogs.PermissionsDialog.ChmodOptions;

import fs.FileItem;

import root.RootShell;

import ru.dornezo.zarchiver.R;

import settings.Settings;

import worker.BackgroundTask;
import worker.ChangeHelper.Result;

public final class ChmodTask extends BackgroundTask
{

	public final FileItem files[];
	public final String names[];
	public final ChmodOptions options;


	public ChmodTask(FileItem files[], String names[], ChmodOptions options)
	{
		this.files = files;
		this.names = names;
		this.options = options;
	}


	@Override
	public Result doWork()
	{
		boolean res = true;
		RootShell rs = RootShell.open(Settings.rootMode);
		if (!rs.isAvailable())
			return new ErrorResult(R.string.OPT_ROOT_NOT_FOUND);
		for (int i = 0; i < names.length; ++i)
		{
			FileItem file;
			if (files.length > 1)
				file = new FileItem(names[i], files[i]);
			else
				file = new FileItem(names[i], files[0]);
			if (ArchiveUtils.hasFlag(options.flags, 1))
			{
				boolean done = false;
				// Each single quote becomes '\'' so the quoted path stays one shell word; for
				// example a'b is sent as 'a'\''b'.
				if (rs.exec("chmod " + options.mode + " '" + file.getFullPath().replace("'", "'\\''") + "'"))
				{
					rs.waitResult(false);
					done = rs.exitCode == 0;
				}
				// The &= makes one failure stick while the loop goes on with later items.
				res &= done;
			}
			if (ArchiveUtils.hasFlag(options.flags, 2))
				res &= ArchiveUtils.chown(rs, file.getFullPath(), options.user + "", options.group + "", false);
		}
		rs.close();
		return (res ? null : new ErrorResult(R.string.MES_END_WITH_ERROR));
	}


	@Override
	public int getTaskType()
	{
		return 109;
	}
}
