/*
 * Installs an XAPK package on whatever thread runs it and reports the outcome to the install
 * dialog. When the installer returns 3, the item is stored on the dialog and the service is
 * started and bound through the dialog's connection, with the bind result kept in bindRetry. Any
 * other result reports success, and a format error is reported as a failure with its message.
 */
package activity;

import android.content.Intent;

import app.install.ApkInstallHelper;
import app.util.AndroidUtils;
import fs.FileItem;
import ru.dornezo.zarchiver.ServiceLink;
import ru.dornezo.zarchiver.activity.InstallApksDlg;
import ru.dornezo.zarchiver.service.ZArchiverService;

public final class InstallApksRunnable implements Runnable
{
	public final InstallApksDlg dialog;
	public final ServiceLink    service;
	public final FileItem       apk;

	public InstallApksRunnable(InstallApksDlg dialog, ServiceLink service, FileItem apk)
	{
		this.dialog  = dialog;
		this.service = service;
		this.apk     = apk;
	}

	@Override
	public final void run()
	{
		try
		{
			// 3: the base package has to be installed through the service
			if (ApkInstallHelper.installXapk(service, apk) == 3)
			{
				dialog.installItem = apk;
				dialog.bindRetry = AndroidUtils.startAndBindService(dialog, new Intent(dialog, ZArchiverService.class), dialog.serviceConnection);
				return;
			}
			// A null message with true reports success.
			dialog.showResult(null, true);
		}
		catch (ApkInstallHelper.XapkFormatException e)
		{
			dialog.showResult(e.getMessage(), false);
		}
	}
}
