/*
 * Drives two dialogs under Robolectric through their real buttons. The add-favorite dialog must
 * hand its edited name and chosen icon to confirmListener and leave its owner's list when closed.
 * The root warning must store flag 32 in the settings when its don't-show box is ticked, even when
 * the negative button is pressed.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import fs.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dornezo.zarchiver.DialogOwner;
import ru.dornezo.zarchiver.R;
import settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private Activity activity;
	private final DialogOwner owner = new DialogOwner();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void addFavoriteHandsEditedNameAndIconToConfirmListener() {
		AddFavoriteDialog dlg = new AddFavoriteDialog(owner, activity, 3, "", new FileItem("/sdcard/Music"));
		assertEquals(activity.getString(R.string.ADDF_TTL_ADD_FAVORITE), dlg.title);
		String[] got = new String[2];
		dlg.confirmListener = d -> {
			got[0] = ((AddFavoriteDialog) d).name;
			got[1] = String.valueOf(((AddFavoriteDialog) d).iconIndex);
		};
		dlg.dialog.show();
		assertEquals(16, ((Spinner) dlg.dialog.findViewById(R.id.spn_icon)).getCount());
		// The starting icon 3 shows at spinner position 5, since positions are icon numbers plus 2
		// over the range -2..13, 16 in all.
		assertEquals(5, ((Spinner) dlg.dialog.findViewById(R.id.spn_icon)).getSelectedItemPosition());
		assertTrue(owner.dialogs.contains(dlg));

		((EditText) dlg.dialog.findViewById(R.id.edt_text)).setText("Tunes");
		((Spinner) dlg.dialog.findViewById(R.id.spn_icon)).setSelection(9);
		dlg.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Tunes", got[0]);
		// Spinner position 9 maps back to icon 7 by the same offset of 2.
		assertEquals("7", got[1]);
		// Closing clears the dialog field and removes the dialog from the owner, which held it
		// while it was open.
		assertNull(dlg.dialog);
		assertFalse(owner.dialogs.contains(dlg));
		// 12 and 13 are icons of the range too
		assertEquals(12, new AddFavoriteDialog(owner, activity, 12, "", new FileItem("/sdcard/Music")).iconIndex);
	}

	@Test
	public void rootWarningDontShowAgainStoresFlag32WhicheverButton() {
		RootWarningDialog dlg = new RootWarningDialog(owner, activity);
		boolean[] cancelled = {false};
		dlg.cancelListener = d -> cancelled[0] = true;
		dlg.dialog.show();
		((CheckBox) dlg.dialog.findViewById(R.id.cbDontShow)).setChecked(true);
		dlg.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(cancelled[0]);
		assertTrue(owner.dialogs.isEmpty());
		// The flags in memory are cleared before reloading, so the check proves flag 32 was
		// written to the stored settings and not only set in memory.
		Settings.flags = 0;
		Settings.load(activity, true, null);
		assertTrue(Settings.hasFlag(32));
	}
}
