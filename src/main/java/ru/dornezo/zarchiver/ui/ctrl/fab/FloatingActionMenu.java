package ru.dornezo.zarchiver.ui.ctrl.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The floating action button. With up to two items it runs the action its tag holds; with more it
 * opens and closes as a menu, telling its listener of each change.
 */
public class FloatingActionMenu extends Button
{
	public interface OnMenuStateChangeListener
	{
		void onMenuStateChanged(boolean opened);
	}

	public int itemCount;
	public boolean animated;
	public OnMenuStateChangeListener stateListener;
	private boolean opened;

	public FloatingActionMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isOpened()
	{
		return opened;
	}

	public void setOpened(boolean opened, boolean animated)
	{
		this.opened = opened;
		if (stateListener != null)
			stateListener.onMenuStateChanged(opened);
	}

	public void setMenuState(boolean opened)
	{
		setOpened(opened, animated);
	}
}
