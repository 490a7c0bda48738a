package app.dialogs;

import android.view.View;
import android.widget.CheckBox;

/**
 * Keeps the screen on while the dialog holding checkBox shows and checkBox is ticked.
 */
public final class KeepScreenOnListener implements View.OnClickListener
{
	public final CheckBox checkBox;

	public KeepScreenOnListener(BaseDialog dialog, CheckBox checkBox)
	{
		this.checkBox = checkBox;
	}

	@Override public final void onClick(View v)
	{
		checkBox.setKeepScreenOn(checkBox.isChecked());
	}
}
