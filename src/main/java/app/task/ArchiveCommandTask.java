/*
 * Runs an archive command in the background while a progress dialog is shown. start builds the
 * dialog, whose negative action cancels the archive, and doWork opens the archive, runs the
 * command and, in its finally block, closes the archive and dismisses the dialog. Only a return
 * value of 0 calls ArchiveManager.invalidate and yields a result. A missing file, failed open,
 * nonzero value or exception yields null.
 */
package app.task;

import android.content.Context;

import app.dialogs.BaseDialog;
import app.dialogs.SimpleProgressDialog;

import common.ArchiveUtils;

import manager.ArchiveManager;

import fs.FileItem;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.NArc;

import worker.BackgroundTask;
import worker.ChangeHelper.Result;

/**
 * Opens the archive at file.path, runs command on it, and reports success as a
 * CodeResult carrying code.
 */
public final class ArchiveCommandTask extends BackgroundTask
{

	public final FileItem file;
	public final String command;
	/**
	 * Shared with the dialog's cancel action, which can reach the archive only after doWork has
	 * opened it.
	 */
	public NArc archive;
	public final int code;
	public SimpleProgressDialog progress;


	public ArchiveCommandTask(int code, String command, FileItem file)
	{
		this.code = code;
		this.file = file;
		this.command = command;
		this.archive = null;
	}


	@Override
	public Result doWork()
	{
		if (!file.exists())
			return null;
		try
		{
			archive = NArc.open(file.path, ArchiveUtils.getArchiveType(file.path), null);
			// A failed open is mapped to -1, so it falls through to the null return.
			int res = (archive != null ? archive.runCommand(command) : -1);
			if (res == 0)
			{
				ArchiveManager.getInstance().invalidate();
				return new CodeResult(code);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			// The finally block also runs for the returns inside try, so the archive is closed and
			// the dialog dismissed after both success and exception.
			if (archive != null)
				archive.close();
			if (progress != null)
				progress.dismiss();
		}
		return null;
	}


	@Override
	public void cancel()
	{
		if (progress != null)
			progress.cancel();
	}


	@Override
	public void start(Context ctx)
	{
		if (ctx == null)
			return;
		progress = new SimpleProgressDialog(((ZArchiver)ctx).dialogManager, ctx, R.string.MES_COMPRESS_FILE_PROCESS, 0);
		progress.value = 0;
		progress.negativeListener = new BaseDialog.DismissAction()
		{
			@Override
			public void onDismiss(BaseDialog sender)
			{
				if (archive != null)
					archive.cancel();
			}
		};
		progress.showDialog();
	}


	@Override
	public int getTaskType()
	{
		return 103;
	}
}
