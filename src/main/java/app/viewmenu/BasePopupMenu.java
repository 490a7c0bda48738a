package app.viewmenu;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import ru.dornezo.zarchiver.R;
import settings.Settings;

/**
 * Owns a PopupWindow inflated from menu_view_mode. Subclasses override onDismiss to react when it
 * closes.
 */
public class BasePopupMenu implements PopupWindow.OnDismissListener
{
	public BasePopupMenu(Context context)
	{
		Context tc = Settings.hasFlag(768) ? new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog) : context;
		final LayoutInflater inflater = LayoutInflater.from(tc);
		
		View view = inflater.inflate(R.layout.menu_view_mode, null, false);
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// A focusable popup that is also outside-touchable closes when touched outside.
		popup = new PopupWindow(view, width, height, true);
		popup.setOutsideTouchable(true);
		popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		if (Settings.hasFlag(1536) == false)
			popup.setElevation(8.0f);
		popup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		popup.setOnDismissListener(this);
	}

	@Override public void onDismiss ()
	{
	}
	
	public final void showAtView(Window window, View anchor)
	{
        /* determine screen coordinates  of specified view */
		View rv = window.getDecorView();
		if (anchor == null)
		{
			/* if we have no anchor show menu at the top right of the window */
			int posX = rv.getWidth();
			int posY = 0;
			try
			{
				// Failures are swallowed, so the menu may simply not appear.
				popup.showAtLocation(rv, Gravity.START | Gravity.TOP, posX, posY);
			}
			catch (Exception e)
			{
                /* we had some exception when tried to display popup. */
			}
		}
		else
		{
			/* use our popup menu as regular popup window */
			int[] vc = new int[2];
			anchor.getLocationOnScreen(vc);
			int[] rc = new int[2];
			rv.getLocationOnScreen(rc);
			// Offset from the decor origin, e.g. anchor at (300,500) and decor at (0,80) gives
			// (300,420).
			int posX = vc[0] - rc[0];
			int posY = vc[1] - rc[1];

			try
			{
				popup.showAtLocation(anchor, Gravity.START | Gravity.TOP, posX, posY);
			}
			catch (Exception e)
			{
                /* we had some exception when tried to display popup. */
			}
		}
	}

	public final PopupWindow	popup;
}
