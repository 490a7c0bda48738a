/*
 * Shows a warning dialog with OK and Cancel that back and outside touches cannot cancel, so a
 * button click is the only way out. Each click notifies the matching listener. If the don't-show
 * checkbox is ticked, the click also stores settings flag 32, and then the dialog is released.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import ru.dornezo.zarchiver.DialogOwner;
import ru.dornezo.zarchiver.R;
import settings.Settings;

public final class RootWarningDialog extends BaseDialog implements DialogInterface.OnClickListener
{
	public AlertDialog dialog;

	public RootWarningDialog(DialogOwner fragment, Context context)
	{
		this.owner = fragment;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.RTW_TTL_WARNING);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dlg_root_wrn, null, false);
		builder.setView(view);

		builder.setPositiveButton(R.string.BTN_OK, this);
		builder.setNegativeButton(R.string.BTN_CANCEL, this);
		// Because the dialog is not cancelable, no OnCancelListener is needed.
		builder.setCancelable(false);

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		register();
	}
	
	@Override public final int getType()
	{
		return 15;
	}
	
	@Override public final void release()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		};

		unregister();
	}
	@Override public final void onClick(DialogInterface di, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
			if (confirmListener != null)
				confirmListener.onDialogConfirm(this);

		if (which == DialogInterface.BUTTON_NEGATIVE)
			if (cancelListener != null)
				cancelListener.onDialogCancel(this);

		// The checkbox is read before release nulls the dialog, and the flag is saved whichever
		// button was pressed.
		if (dialog != null)
		{
			CheckBox cb = dialog.findViewById(R.id.cbDontShow);
			if (cb != null && cb.isChecked())
			{
				Settings.setFlag(dialog.getContext(), 32);
			}
		};

		release();
	}
}
