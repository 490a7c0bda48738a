/*
 * Checks a choice list shown in a bottom sheet under Robolectric. The picked item reaches
 * selectedIndex and positiveListener, and the listener's return value decides whether the sheet
 * closes. A touch above the panel dismisses the sheet without a choice, while a sheet built with
 * cancelable false ignores a touch.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import menu.MenuItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dornezo.zarchiver.R;
import sheet.BottomSheet;

@RunWith(RobolectricTestRunner.class)
public class ChoiceDialogTest {

	private ChoiceDialog open(Activity activity) {
		ArrayList<MenuItemData> items = new ArrayList<>();
		// Each item carries an id before its label; selectedIndex reports that id rather than the
		// row position, as 7 for the third row shows.
		items.add(new MenuItemData(-1, "Auto", null));
		items.add(new MenuItemData(4, "UTF-8", null));
		items.add(new MenuItemData(7, "CP1251", null));
		ChoiceDialog dlg = new ChoiceDialog(activity, items, "Charset", 9);
		dlg.showList();
		shadowOf(Looper.getMainLooper()).idle();
		return dlg;
	}

	@Test
	public void listInSheetReportsChosenItemAndClosesOnTouchOutside() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ChoiceDialog dlg = open(activity);
		BottomSheet sheet = dlg.sheet;
		assertTrue(sheet.isShowing());
		ListView list = sheet.findViewById(android.R.id.list);
		assertEquals("CP1251", ((TextView) list.getChildAt(2)).getText().toString());

		int[] picked = {0};
		// The first answer keeps the list open, the second closes it
		dlg.positiveListener = d -> ++picked[0] > 1;
		// Clicking row 2 makes picked 1, so the listener returns false and the sheet stays. Row 1
		// then makes it 2, the listener returns true, and the sheet closes and dlg.sheet is
		// cleared.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(7, dlg.selectedIndex);
		assertTrue(sheet.isShowing());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(4, dlg.selectedIndex);
		assertFalse(sheet.isShowing());
		assertNull(dlg.sheet);

		// A touch on the anchored panel keeps the sheet, one above it closes it without a choice
		dlg = open(activity);
		sheet = dlg.sheet;
		dlg.positiveListener = d -> {
			throw new AssertionError("nothing was chosen");
		};
		View container = sheet.findViewById(R.id.sup_container);
		// The panel must start below the window's top, so that a touch at half its top lands
		// outside it.
		assertTrue(container.getTop() > 0);
		View decor = sheet.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, container.getTop() + 10f, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, container.getTop() + 10f, 0));
		assertTrue(sheet.isShowing());
		// Only a down is sent above the panel; the looper is idled before the check so any posted
		// dismissal has run.
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, container.getTop() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sheet.isShowing());
		assertNull(dlg.sheet);

		// A sheet that is not cancelable stays
		BottomSheet.Params params = new BottomSheet.Params();
		params.contentView = LayoutInflater.from(activity).inflate(R.layout.sheet_list, null, false);
		params.cancelable = false;
		sheet = new BottomSheet(activity, R.style.BottomSheet, params);
		sheet.show();
		shadowOf(Looper.getMainLooper()).idle();
		// onTouchEvent is called on the sheet itself at (10, 10), near the window's top, with
		// cancelable false.
		sheet.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(sheet.isShowing());
	}
}
