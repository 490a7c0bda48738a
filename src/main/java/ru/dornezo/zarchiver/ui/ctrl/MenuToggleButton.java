package ru.dornezo.zarchiver.ui.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A checkable button of a popup menu; a tap flips its checked state.
 */
public class MenuToggleButton extends ToggleButton
{
	public MenuToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
