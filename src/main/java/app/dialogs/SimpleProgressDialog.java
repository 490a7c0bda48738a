package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import ru.dornezo.zarchiver.DialogOwner;
import ru.dornezo.zarchiver.R;

/**
 * A message over a progress bar with a Cancel button. Cancel, Back and cancel() tell
 * negativeListener and close; dismiss() only closes, and may be called from any thread.
 */
public final class SimpleProgressDialog extends BaseDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	private final int type;
	public AlertDialog dialog;
	private final ProgressBar bar;
	/** Percent the bar shows, read by showDialog; 0 or less shows a bar with no end. */
	public int value;
	public DismissAction negativeListener;

	public SimpleProgressDialog(DialogOwner owner, Context context, int messageId, int type)
	{
		this(type, context, context.getString(messageId), owner);
	}

	public SimpleProgressDialog(int type, Context context, String message, DialogOwner owner)
	{
		this.type = type;
		this.owner = owner;
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setNegativeButton(R.string.BTN_CANCEL, this)
				.setOnCancelListener(this)
				.create();
		int pad = (int)(24 * context.getResources().getDisplayMetrics().density);
		dialog.setView(bar, pad, 0, pad, 0);
		dialog.setCanceledOnTouchOutside(false);
		register();
	}

	@Override public final int getType()
	{
		return type;
	}

	public final void showDialog()
	{
		bar.setIndeterminate(value <= 0);
		bar.setProgress(value);
		dialog.show();
	}

	public final void dismiss()
	{
		new Handler(Looper.getMainLooper()).post(this::release);
	}

	public final void cancel()
	{
		if (negativeListener != null)
			negativeListener.onDismiss(this);
		release();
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
		cancel();
	}

	@Override public final void onCancel(DialogInterface di)
	{
		cancel();
	}
}
