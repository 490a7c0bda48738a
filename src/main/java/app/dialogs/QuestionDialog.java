package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.dornezo.zarchiver.DialogOwner;
import ru.dornezo.zarchiver.R;

/**
 * A message with OK and No. OK closes only if positiveListener agrees; No tells negativeListener
 * and closes; Back just closes.
 */
public final class QuestionDialog extends BaseDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	private final int type;
	public AlertDialog dialog;
	public PositiveListener positiveListener;
	public DismissAction negativeListener;

	public QuestionDialog(int type, Context context, String message, DialogOwner owner)
	{
		this.type = type;
		this.owner = owner;
		dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.BTN_OK, null)
				.setNegativeButton(R.string.BTN_NO, this)
				.setOnCancelListener(this)
				.create();
		register();
	}

	@Override public final int getType()
	{
		return type;
	}

	public final void show()
	{
		dialog.show();
		// Replaces the button's own handler, which would close the dialog whatever the answer.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			if (positiveListener == null || positiveListener.onPositive(this))
				release();
		});
	}

	@Override public final void release()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		unregister();
	}

	@Override public final void onClick(DialogInterface di, int which)
	{
		if (negativeListener != null)
			negativeListener.onDismiss(this);
		release();
	}

	@Override public final void onCancel(DialogInterface di)
	{
		release();
	}
}
