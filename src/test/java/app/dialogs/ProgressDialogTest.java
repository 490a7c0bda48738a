/*
 * Drives the progress dialog on a live main screen under Robolectric. The dialog is first shown
 * indeterminate with its message, then switches to a determinate bar with a percent-and-amount
 * label once progress arrives. Its positive button asks for the notification permission before it
 * confirms. After the permission is granted, a second press calls the confirm listener, clears the
 * dialog field and empties the owner's dialog list.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dornezo.zarchiver.DialogOwner;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ZArchiverTest;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

	@Test
	public void showsAndFormatsProgressThenHideConfirmsAndReleases() {
		ZArchiverTest.withStorage();
		ZArchiver activity = Robolectric.buildActivity(ZArchiver.class).setup().get();
		DialogOwner owner = new DialogOwner();
		ProgressDialog dlg = new ProgressDialog(owner, activity, R.string.MES_COMPRESS_FILE_PROCESS);
		// A one-element array lets the lambda set a flag the test can read afterwards, since a
		// captured local must be effectively final.
		boolean[] confirmed = {false};
		dlg.confirmListener = d -> confirmed[0] = true;
		dlg.dialog.show();
		assertTrue(dlg.progressBar.isIndeterminate());
		assertEquals(activity.getString(R.string.MES_COMPRESS_FILE_PROCESS), ((TextView) dlg.dialog.findViewById(R.id.tvProgress)).getText().toString());

		// Above 102400 the amount is divided by 102400 and shown in MB, with no decimals
		dlg.updateProgress(40, 250000);
		assertFalse(dlg.progressBar.isIndeterminate());
		assertEquals(40, dlg.progressBar.getProgress());
		assertEquals("40%\n2 MB", dlg.percentText.getText().toString());
		// A small amount stays in KB with two decimals: an amount of 5 shows as 0.05 KB under the
		// percent.
		dlg.updateProgress(7, 5);
		assertEquals("7%\n0.05 KB", dlg.percentText.getText().toString());
		// A negative amount drops the second line, leaving only the percent.
		dlg.updateProgress(12, -1);
		assertEquals("12%", dlg.percentText.getText().toString());

		// Hide needs the notification permission from Android 13 on: denied, it asks the screen in front
		dlg.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the flag and the permission
		// request are checked after they happen.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirmed[0]);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// With the permission now granted, the same press goes through to the listener and tears
		// the dialog down.
		dlg.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);
		assertNull(dlg.dialog);
		assertTrue(owner.dialogs.isEmpty());
	}
}
