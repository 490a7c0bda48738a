/*
 * Shows the terms of service in a plain alert built on the about dialog, with a fixed text and a
 * single OK button.
 */
package activity;

import android.app.AlertDialog;
import android.view.View;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.activity.AboutDlg;

public final class TermsClickListener implements View.OnClickListener
{
	public final AboutDlg dialog;

	public TermsClickListener(AboutDlg dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(dialog);
		// The message is a literal English string rather than a resource, so it is not translated.
		// The OK button has a null listener, so pressing it only closes the alert.
		builder.setTitle(R.string.ABT_TERM_OF_SERVICE)
			   .setPositiveButton(R.string.BTN_OK, null)
			   .setMessage("a. You expressly understand and agree that your use of the application is at your sole discretion "
					+ "and risk and that the application is provided as is and as available without warranty of any kind.\n"
					+ "b. You are solely responsible for any damage to your mobile device, or other device, or loss of data "
					+ "that results from such use.\n"
					+ "c. The author further expressly disclaims all warranties and conditions of any kind, whether express "
					+ "or implied, including, but not limited to the implied warranties and conditions of fitness for a particular purpose.");
		builder.show();
	}
}
