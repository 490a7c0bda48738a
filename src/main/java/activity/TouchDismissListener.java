package activity;

import android.view.MotionEvent;
import android.view.View;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.activity.OpenAsDlg;

public final class TouchDismissListener implements View.OnTouchListener
{
	public final OpenAsDlg dialog;
	public final View container;

	public TouchDismissListener(OpenAsDlg dialog)
	{
		this.dialog = dialog;
		// The container is looked up once here, so it must already be in the dialog's layout.
		this.container = this.dialog.findViewById(R.id.sup_container);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent)
	{
		// A touch above the panel container closes the panel
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && motionEvent.getY() < container.getTop())
		{
			// ACTION_DOWN fires once, at the start of a gesture.
			dialog.closePanel(true);
		}
		// Returning false leaves the touch to the other handlers.
		return false;
	}
}
