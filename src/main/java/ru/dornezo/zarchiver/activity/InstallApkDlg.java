package ru.dornezo.zarchiver.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import app.install.ApkInstallHelper;
import app.util.AndroidUtils;

import common.ArchiveUtils;

import fs.FileItem;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;

import worker.BackgroundTask;

/**
 * Asked for when the app may not install packages: it opens the system screen that allows it, and
 * once allowed runs the install it was given: an APK, APKs in an archive ("apk_path"), or the APKs
 * name_list in the folder "dir_path".
 */
public class InstallApkDlg extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ZApp.showToast(R.string.MES_INSTALL_PERMISSION);
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (AndroidUtils.canInstallPackages())
		{
			final FileItem apk = getIntent().getParcelableExtra("apk_path");
			final FileItem dir = getIntent().getParcelableExtra("dir_path");
			final String[] names = getIntent().getStringArrayExtra("name_list");
			BackgroundTask.runAsync(() -> {
				try
				{
					if (dir != null)
						ApkInstallHelper.installDirectory(dir, names);
					else if ("apk".equals(ArchiveUtils.getExtension(apk.path)))
						ApkInstallHelper.installApkFile(apk);
					else
						ApkInstallHelper.installFromArchive(apk, ZArchiver.class);
				}
				catch (ApkInstallHelper.InstallRequiredException ignored)
				{
					// Taken back in the meantime
				}
			});
		}
		finish();
	}
}
