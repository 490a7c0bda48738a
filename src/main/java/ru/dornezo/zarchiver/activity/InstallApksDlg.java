package ru.dornezo.zarchiver.activity;

import activity.InstallApksRunnable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import app.install.ApkInstallHelper;

import fs.FileItem;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ServiceLink;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.service.ZArchiverService;

import worker.BackgroundTask;

/**
 * Installs an XAPK ("apk_path"): the archive service extracts its expansions, bound first when
 * there are any, then its APKs go to the installer. Shows a wait dialog meanwhile.
 */
public class InstallApksDlg extends Activity
{
	public static final int DIALOG_ID = 1;
	/** The XAPK waiting for the service to be bound. */
	public FileItem installItem;
	/** The retry of the binding, when binding failed at first. */
	public Handler bindRetry;
	private FileItem apk;
	private boolean bound;

	public final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			bound = true;
			if (binder instanceof ZArchiverService.Link)
				BackgroundTask.runAsync(new InstallApksRunnable(InstallApksDlg.this, new ServiceLink(((ZArchiverService.Link) binder).api), installItem));
			else
				showResult(getString(R.string.MES_END_WITH_ERROR), false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		apk = getIntent().getParcelableExtra("apk_path");
		showDialog(DIALOG_ID);
		BackgroundTask.runAsync(new InstallApksRunnable(this, null, apk));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return new AlertDialog.Builder(this).setMessage(R.string.MES_INSTALLING).setCancelable(false).create();
	}

	/**
	 * Called from the install's thread. On success the XAPK's APKs go to the installer (or the
	 * screen that allows installing is shown); a message is shown as an error. Then the screen closes.
	 */
	public void showResult(String message, boolean success)
	{
		if (success)
		{
			try
			{
				ApkInstallHelper.installFromArchive(apk, ZArchiver.class);
			}
			catch (ApkInstallHelper.InstallRequiredException e)
			{
				startActivity(e.intent);
			}
		}
		if (message != null)
			ZApp.showError(message);
		runOnUiThread(this::finish);
	}

	@Override
	protected void onDestroy()
	{
		if (bindRetry != null)
			bindRetry.removeCallbacksAndMessages(null);
		if (bound)
			unbindService(serviceConnection);
		super.onDestroy();
	}
}
