package display;

import android.app.Activity;

import ui.AppStorage;

/** Layout decisions that depend on the screen's size. */
public final class ViewUtils
{
	/** A phone-sized screen, where the select screen shows its search field only when asked. */
	public static boolean isCompact(Activity activity)
	{
		return !AppStorage.isTablet(activity);
	}
}
