package worker;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Hands task results to the screen that is registered, on the main thread. Results that arrive
 * while no screen is registered are kept and delivered on the next register.
 */
public final class ChangeHelper {
	public interface Result {
		int getType();
	}

	public interface ChangeListener {
		void onTaskResult(Result r);
	}

	/** Tasks started through this helper and not yet finished; touched on the main thread only. */
	final ArrayList<BackgroundTask> tasks = new ArrayList<>();
	private final ArrayList<Result> queue = new ArrayList<>();
	private ChangeListener listener;

	public void register(Activity activity, ChangeListener listener) {
		this.listener = listener;
		deliver();
	}

	public void unregister(ChangeListener listener) {
		if (this.listener == listener)
			this.listener = null;
	}

	/**
	 * Queues r for delivery on the main thread. With skipIfQueued, a result object that is still
	 * waiting in the queue is not queued again (it is delivered with its latest content).
	 */
	public void publish(Result r, boolean skipIfQueued) {
		synchronized (queue) {
			if (skipIfQueued && queue.contains(r))
				return;
			queue.add(r);
		}
		BackgroundTask.post(this::deliver);
	}

	/** Cancels the running tasks of the given kind; -1 for id or taskId matches any. */
	public void cancel(int kind, int id, int taskId) {
		for (BackgroundTask task : tasks)
			if (task.getTaskType() == kind && (id == -1 || task.getOwnerId() == id)
					&& (taskId == -1 || task.getTaskId() == taskId))
				task.cancel();
	}

	private void deliver() {
		while (listener != null) {
			Result r;
			synchronized (queue) {
				if (queue.isEmpty())
					return;
				r = queue.remove(0);
			}
			listener.onTaskResult(r);
		}
	}
}
