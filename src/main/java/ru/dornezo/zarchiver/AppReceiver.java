package ru.dornezo.zarchiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.task.RefreshCacheTask;

/** The app's broadcast receiver: a storage that appears or goes away refreshes the storages. */
public class AppReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final ZArchiver screen = ZArchiver.getInstance();
		if (screen != null)
			new RefreshCacheTask(1, new PanelListing[] {screen.session.getCurrent()}).start(screen, screen.helper);
	}
}
