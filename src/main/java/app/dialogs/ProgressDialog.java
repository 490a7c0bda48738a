/*
 * Shows a progress dialog with a message, a progress bar and a percent/size text; the bar starts
 * indeterminate and touching outside does not close it. The Hide button confirms and releases the
 * dialog, but on Android 13 and later only once notification permission is granted. Cancel and
 * back only notify the cancel listener and leave release to it. updateProgress redraws the bar and
 * text and does nothing after release has nulled the dialog. A View click with an Integer tag is
 * routed to the same button handling.
 */
package app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import ru.dornezo.zarchiver.DialogOwner;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import helpers.AnimationUtils;
import util.PathUtil;

public final class ProgressDialog extends BaseDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener
{
	public AlertDialog dialog;
	public ProgressBar progressBar;
	public TextView captionText;
	public TextView nameText;
	public TextView percentText;

	public ProgressDialog(DialogOwner fragment, ZArchiver context, int resourceId)
	{
		this.owner = fragment;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_progress, null, false);
		builder.setView(view);
		TextView msgText = view.findViewById(R.id.tvProgress);
		if (msgText != null)
		{
			// The message is set from resourceId only when the layout contains tvProgress.
			msgText.setText(context.getResources().getString(resourceId));
		};
		progressBar = view.findViewById(R.id.pbProgress);
		percentText = view.findViewById(R.id.tvProgressPercent);
		nameText = view.findViewById(R.id.tvProgressName);
		captionText = view.findViewById(R.id.tvProgressCaption);
		// The caption starts hidden.
		captionText.setVisibility(View.GONE);
		AnimationUtils.setupText(percentText);
		AnimationUtils.setupText(nameText);
		AnimationUtils.setupText(captionText);
		builder.setPositiveButton(R.string.BTN_HIDE, this);
		builder.setNegativeButton(R.string.BTN_CANCEL, this);
		builder.setOnCancelListener(this);

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
        progressBar.setIndeterminate(true);
        CheckBox cbKeepScreenOn = view.findViewById(R.id.cbKeepScreenOn);
        cbKeepScreenOn.setOnClickListener(new KeepScreenOnListener(this, cbKeepScreenOn));

		register();
	}
	
	@Override public final int getType()
	{
		return 2;
	}

	@Override public final void release()
	{
		if (dialog != null)
		{
			// Any exception from dismiss is ignored so that the views are still nulled and the
			// dialog is still unregistered.
			try  {dialog.dismiss();} catch (Exception e){}
			dialog = null;
		};
		progressBar = null;
		percentText = null;
		nameText = null;
		captionText = null;

		unregister();
	}
	@Override public final void onCancel(DialogInterface di)
	{
		// Cancelling does not release here, so the dialog's fields stay set until someone calls
		// release.
		if (cancelListener != null)
			cancelListener.onDialogCancel(this);
	}

	@Override public final void onClick(DialogInterface di, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			boolean grant = true;

			// On API 33 and later a denied POST_NOTIFICATIONS permission blocks confirming. If
			// ZApp.appContext is null, grant stays true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				Context app = ZApp.appContext;
				if (app != null && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED)
					grant = false;
			};

			if (grant)
			{
				if (confirmListener != null)
					confirmListener.onDialogConfirm(this);
				release();
			}
			else
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				// Without the permission, the request goes to the current activity with request
				// code 0, and neither the listener nor release runs.
				Activity activity = ZArchiver.getCurrentActivity();
				if (activity != null)
					activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
			};
		};

		if (which == DialogInterface.BUTTON_NEGATIVE)
			if (cancelListener != null)
				cancelListener.onDialogCancel(this);
	}

	public final void updateProgress(int percent, int max)
	{
		if (dialog == null)
			return;
		String text = "%";
		// A percent of zero or below clears the text and also switches the bar to determinate.
		if (percent > 0)
		{
            progressBar.setIndeterminate(false);
            if (max >= 0)
			{
				// max is divided by 100 and shown with PathUtil.unitKb. Above 102400 it is divided
				// by 102400 and shown with PathUtil.unitMb instead. For example, 204800 gives 2.0,
				// so percent 40 reads "40%" then "2" followed by unitMb.
				float step = 100.0f;
				if (max > 100 * 1024)
				{
					step *= 1024;
					text = PathUtil.unitMb;
				}
				else
					text = PathUtil.unitKb;

				String formatStr;
				// The decimal count depends on the raw max: two places below 10, one below 100,
				// none otherwise.
				if (max < 10)
					formatStr = "%d%%\n%.2f%s";
				else
				if (max < 100)
					formatStr = "%d%%\n%.1f%s";
				else
					formatStr = "%d%%\n%.0f%s";
				// Locale.ENGLISH keeps a dot as the decimal separator whatever the device
				// language.
				text = String.format(Locale.ENGLISH, formatStr, percent, (float)max / step, text);
			}
			else
				text = String.format(Locale.ENGLISH, "%d%%", percent);
		}
		else
        {
            progressBar.setIndeterminate(false);
            text = "";
        }
        percentText.setText(text);
        progressBar.setProgress(percent);

        // postInvalidate queues a redraw through the view's message queue rather than drawing
        // right away.
        progressBar.postInvalidate();
        percentText.postInvalidate();
    };

	@Override public final void onClick(View v)
	{
		// A view tagged, say, with BUTTON_POSITIVE acts like the Hide button; untagged views are
		// ignored.
		if (v.getTag() != null)
			onClick(dialog, ((Integer)v.getTag()).intValue());
	}
}
