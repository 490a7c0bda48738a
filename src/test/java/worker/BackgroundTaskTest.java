package worker;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.task.IntResult;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

	static final class KindTask extends BackgroundTask {
		final int kind;

		KindTask(int kind) {
			this.kind = kind;
		}

		@Override
		public ChangeHelper.Result doWork() {
			return new IntResult(kind);
		}

		@Override
		public int getTaskType() {
			return kind;
		}
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ChangeHelper helper = new ChangeHelper();
	private final ArrayList<Integer> got = new ArrayList<>();
	private final ChangeHelper.ChangeListener listener = r -> {
		assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		got.add(r.getType());
	};

	/** Runs the main looper until every task started through the helper has finished. */
	private void finishTasks() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!helper.tasks.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(helper.tasks.isEmpty());
	}

	@Test
	public void resultReachesRegisteredListenerOnceOnMainThread() throws Exception {
		helper.register(activity, listener);
		new KindTask(7).start(activity, helper);
		finishTasks();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(singletonList(7), got);
	}

	@Test
	public void resultWaitsWhileUnregisteredAndArrivesOnRegister() throws Exception {
		helper.register(activity, listener);
		helper.unregister(listener);
		new KindTask(7).start(activity, helper);
		finishTasks();
		assertTrue(got.isEmpty());
		helper.register(activity, listener);
		assertEquals(singletonList(7), got);
	}

	@Test
	public void cancelledTasksDeliverNothing() throws Exception {
		helper.register(activity, listener);
		KindTask direct = new KindTask(5);
		direct.start(activity, helper);
		direct.cancel();
		new KindTask(2).start(activity, helper);
		new KindTask(3).start(activity, helper);
		helper.cancel(2, 0, -1);
		finishTasks();
		assertTrue(direct.isCancelled());
		assertEquals(singletonList(3), got);
	}
}
