package app.insets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A frame that offers the window insets to each of its children alike (see InsetsListener). */
public class InsetsHost extends FrameLayout
{
	public InsetsHost(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnApplyWindowInsetsListener(new InsetsListener(this));
	}
}
