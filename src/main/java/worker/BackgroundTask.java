package worker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import util.CancelSignal;

/**
 * Work that runs on a shared worker thread. A non-null result of doWork is delivered once,
 * on the main thread, through the helper the task was started with, unless the task was
 * cancelled first.
 */
public abstract class BackgroundTask implements CancelSignal {
	private static final Executor EXECUTOR = Executors.newCachedThreadPool();

	public ChangeHelper helper;
	private volatile boolean cancelled;

	/** Runs on a worker thread. */
	public abstract ChangeHelper.Result doWork();

	public abstract int getTaskType();

	public int getTaskId() {
		return 0;
	}

	public int getOwnerId() {
		return 0;
	}

	/** Called on the UI thread just before the work is submitted. */
	public void start(Context context) {
	}

	public void start(Context context, ChangeHelper helper) {
		this.helper = helper;
		helper.tasks.add(this);
		start(context);
		EXECUTOR.execute(() -> {
			ChangeHelper.Result r = doWork();
			post(() -> {
				helper.tasks.remove(this);
				if (r != null && !cancelled)
					helper.publish(r, false);
			});
		});
	}

	public void cancel() {
		cancelled = true;
		onCancel();
	}

	public void onCancel() {
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/** Runs r later on the main thread. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Runs r on a worker thread. */
	public static void runAsync(Runnable r) {
		EXECUTOR.execute(r);
	}
}
