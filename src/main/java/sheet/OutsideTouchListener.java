/*
 * Dismisses the sheet when a press starts above the container's top edge. Returning false leaves
 * the touch unconsumed, so it still reaches other handlers.
 */
package sheet;

import android.view.MotionEvent;
import android.view.View;

import ru.dornezo.zarchiver.R;

public final class OutsideTouchListener implements View.OnTouchListener {

	public final BottomSheet sheet;
	public final View container;


	public OutsideTouchListener(BottomSheet sheet) {
		this.sheet = sheet;
		// Looked up once here, so the sheet's content must already be set when this listener is
		// built.
		this.container = sheet.findViewById(R.id.sup_container);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getY() < container.getTop())
				sheet.dismiss();
		}
		return false;
	}
}
