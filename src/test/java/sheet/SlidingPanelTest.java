package sheet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dornezo.zarchiver.R;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

	@Test
	public void panelSlidesBetweenStatesAndTellsListener() {
		SlidingUpPanelLayout layout = (SlidingUpPanelLayout) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.sheet_list, null);
		View panel = layout.findViewById(R.id.sup_container);
		final List<PanelState> states = new ArrayList<>();
		layout.setPanelSlideListener(new SlidingUpPanelLayout.d_2() {
			@Override
			public void a() {
			}

			@Override
			public void b(PanelState state) {
				states.add(state);
			}
		});
		layout.setAnchorOffset(300);
		layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 1000, 2000);
		assertEquals(1700, panel.getTop());

		layout.setPanelState(PanelState.EXPANDED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(PanelState.EXPANDED, layout.getPanelState());
		assertEquals(0, panel.getTop());

		// Dragging the expanded panel down past the anchor collapses it
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, 1000, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, 1900, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 1900, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2000, panel.getTop());
		assertEquals(List.of(PanelState.EXPANDED, PanelState.COLLAPSED), states);
	}
}
