package ru.dornezo.zarchiver.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs archive jobs one after another on a thread of its own, so that they go on after the screen
 * that asked for them is gone. Screens bind to it and ask through its api; it stops itself when no
 * job is left.
 */
public class ZArchiverService extends Service
{
	/** The options of the job that runs: 1 ask before overwriting, 0x40 asked for by the installer. */
	private static volatile int options;
	public final ServiceApi api = new ServiceApi(this);
	final ExecutorService jobs = Executors.newSingleThreadExecutor();
	private int pending;

	/** What a bound screen gets: the service's api. */
	public final class Link extends Binder
	{
		public final ServiceApi api = ZArchiverService.this.api;
	}

	public static boolean isOptionSet(int option)
	{
		return (options & option) != 0;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new Link();
	}

	/** Runs job on the job thread with options set while it runs. */
	synchronized void run(int flags, Runnable job)
	{
		pending++;
		jobs.execute(() -> {
			options = flags;
			try
			{
				job.run();
			}
			finally
			{
				options = 0;
				done();
			}
		});
	}

	private synchronized void done()
	{
		if (--pending == 0)
			stopSelf();
	}

	@Override
	public void onDestroy()
	{
		jobs.shutdown();
		super.onDestroy();
	}
}
