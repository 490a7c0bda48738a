/*
 * Passes window insets through a host view group and reports back, for each side, the smallest
 * system-window inset any child left. The host's own handling runs first, and fully consumed
 * insets are returned unchanged.
 */
package app.insets;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener
{
	public final InsetsHost host;
    public final Rect insetsRect;

	public InsetsListener(InsetsHost host)
	{
		this.host = host;
		this.insetsRect = new Rect();
	}

	@Override
	public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
	{
		// Lets the host view apply the insets first. If it consumes them, the children never see
		// them.
		insets = view.onApplyWindowInsets(insets);
		if (insets.isConsumed())
			return insets;

		Rect insetsRect = this.insetsRect;
		insetsRect.left = insets.getSystemWindowInsetLeft();
		insetsRect.top = insets.getSystemWindowInsetTop();
		insetsRect.right = insets.getSystemWindowInsetRight();
		insetsRect.bottom = insets.getSystemWindowInsetBottom();
		final ViewGroup host = this.host;
		// Each child gets the same full insets, and each side keeps the minimum. For example, if
		// top is 60 and the children return 60 and 0, the reported top is 0.
		for (int i = 0, count = host.getChildCount(); i < count; i++)
		{
			final WindowInsets childInsets = host.getChildAt(i).dispatchApplyWindowInsets(insets);
			insetsRect.left = Math.min(childInsets.getSystemWindowInsetLeft(), insetsRect.left);
			insetsRect.top = Math.min(childInsets.getSystemWindowInsetTop(), insetsRect.top);
			insetsRect.right = Math.min(childInsets.getSystemWindowInsetRight(), insetsRect.right);
			insetsRect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), insetsRect.bottom);
		}
		return insets.replaceSystemWindowInsets(insetsRect.left, insetsRect.top, insetsRect.right, insetsRect.bottom);
	}
}
