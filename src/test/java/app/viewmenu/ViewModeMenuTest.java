/*
 * Checks the view-mode popup end to end: the menu is built from a layout, a hidden-files flag and
 * a sort mask, and its checkable items must show those values. After clicks change the choices,
 * dismissing the popup must hand the new layout, sort mask and hidden choice to the listener.
 */
package app.viewmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dornezo.zarchiver.R;

@RunWith(RobolectricTestRunner.class)
public class ViewModeMenuTest {

	@Test
	public void handsChosenLayoutSortAndHiddenChoiceToListenerOnDismiss() {
		// Robolectric builds and starts a plain activity, which gives the popup a real window to
		// attach to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Detailed list, sorted by size descending, hidden files off
		ViewModeMenu menu = new ViewModeMenu(activity, R.layout.item_file_detail, false, 32 | 8);
		// A one-slot array lets the lambda store its result, since a lambda can only capture
		// effectively final locals.
		int[][] got = new int[1][];
		menu.listener = (viewMode, sortMode, showHidden) -> got[0] = new int[]{viewMode, sortMode, showHidden ? 1 : 0};
		// The popup must be shown before getContentView returns the inflated items the test
		// clicks.
		menu.showAtView(activity.getWindow(), null);
		View view = menu.popup.getContentView();
		assertTrue(((Checkable) view.findViewById(R.id.viewListDetail)).isChecked());
		assertTrue(((Checkable) view.findViewById(R.id.sortBySize)).isChecked());
		assertTrue(((Checkable) view.findViewById(R.id.sortDesc)).isChecked());

		// These clicks change the layout, the sort field, the direction item and the hidden-files
		// item, in that order.
		view.findViewById(R.id.viewGrid).performClick();
		view.findViewById(R.id.sortByDate).performClick();
		view.findViewById(R.id.sortDesc).performClick();
		view.findViewById(R.id.showHidden).performClick();
		// Only one layout and one sort field stay checked
		assertFalse(((Checkable) view.findViewById(R.id.viewListDetail)).isChecked());
		assertFalse(((Checkable) view.findViewById(R.id.sortBySize)).isChecked());
		assertTrue(((Checkable) view.findViewById(R.id.sortByDate)).isChecked());

		menu.popup.dismiss();
		// Idling the main looper runs the dismiss callbacks queued by dismiss, so the listener has
		// filled got before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		// The start mask was 40 (32|8); the expected 48 is 32|16, so the 8 bit is gone, 16 is set
		// and 32 is still set after the sortDesc click. Hidden files went from false to 1.
		assertArrayEquals(new int[]{R.layout.item_file_grid, 48, 1}, got[0]);
	}
}
