package app.dialogs;

import ru.dornezo.zarchiver.DialogOwner;

/**
 * A dialog kept in its owner's list while it is open. Subclasses call register once built and
 * unregister from release.
 */
public abstract class BaseDialog
{
	public interface OnConfirmListener
	{
		void onDialogConfirm(BaseDialog dialog);
	}

	public interface OnCancelListener
	{
		void onDialogCancel(BaseDialog dialog);
	}

	/** The user turned the dialog down. */
	public interface DismissAction
	{
		void onDismiss(BaseDialog sender);
	}

	/** The user accepted; true closes the dialog, false keeps it open. */
	public interface PositiveListener
	{
		boolean onPositive(BaseDialog sender);
	}

	/** Null for dialogs of a screen that keeps no list. */
	public DialogOwner owner;
	public OnConfirmListener confirmListener;
	public OnCancelListener cancelListener;

	public abstract int getType();

	/** Closes the dialog and unregisters it. */
	public abstract void release();

	public final void register()
	{
		if (owner != null)
			owner.dialogs.add(this);
	}

	public final void unregister()
	{
		if (owner != null)
			owner.dialogs.remove(this);
	}
}
