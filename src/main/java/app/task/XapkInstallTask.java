/*
 * Runs the XAPK install as a background task of type 110. The helper's code, any format-error
 * message and the path are packed into one type-14 result.
 */
package app.task;

import app.install.ApkInstallHelper;
import fs.FileItem;
import ru.dornezo.zarchiver.ServiceLink;
import worker.BackgroundTask;
import worker.ChangeHelper;

/**
 * Installs an XAPK from the given path and reports the code that ApkInstallHelper.installXapk returns.
 */
public final class XapkInstallTask extends BackgroundTask
{
	public final ServiceLink serviceLink;
	public final FileItem path;

	public XapkInstallTask(ServiceLink serviceLink, FileItem path)
	{
		this.serviceLink = serviceLink;
		this.path = path;
	}

	@Override
	public final int getTaskType()
	{
		return 110;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		// Stays 0 when the helper throws a format exception, so code 0 with a non-null message
		// marks a bad XAPK.
		int code = 0;
		String message = null;

		try
		{
			code = ApkInstallHelper.installXapk(serviceLink, path);
		} catch (ApkInstallHelper.XapkFormatException e)
		{
			message = e.getMessage();
		}
		return new XapkInstallResult(code, message, path);
	}
}
