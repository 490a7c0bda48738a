/*
 * Opens the privacy policy address stored in the string resources in a viewing app, launched
 * through AndroidUtils.launchIntent with the about dialog as context.
 */
package activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.AndroidUtils;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.activity.AboutDlg;

public final class PrivacyPolicyClickListener implements View.OnClickListener
{
	public final AboutDlg dialog;

	public PrivacyPolicyClickListener(AboutDlg dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(dialog.getString(R.string.ABT_PRIVATE_POLICY_URL)));
		AndroidUtils.launchIntent(dialog, intent);
	}
}
