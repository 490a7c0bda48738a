/*
 * Stands in for the platform's action mode on screens that draw their own toolbar. The callback's
 * create and prepare hooks fill the menu of a popup anchored at the view R.id.bMenu. Title,
 * subtitle and custom view are only stored for the screen to read, and finish closes the popup and
 * then tells the callback.
 */
package uiutil;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import ru.dornezo.zarchiver.R;

/**
 * An action mode for screens with their own toolbar: its menu is a popup at the toolbar's menu
 * button, which the screen shows.
 */
public final class SelectionActionMode extends ActionMode
{
	public final Activity activity;
	public final Callback callback;
	public final PopupMenu popupMenu;
	private CharSequence title;
	private CharSequence subtitle;
	private View customView;

	public SelectionActionMode(Activity activity, Callback callback)
	{
		this.activity = activity;
		this.callback = callback;
		// The anchor is looked up in the activity's current layout, so the toolbar holding that
		// button must already be set when this mode is built.
		popupMenu = new PopupMenu(activity, activity.findViewById(R.id.bMenu));
		// Create runs before prepare, as in the platform's action modes, so the callback can
		// inflate its items first and then set their state.
		callback.onCreateActionMode(this, popupMenu.getMenu());
		invalidate();
	}

	@Override public void setTitle(CharSequence title)
	{
		this.title = title;
	}

	@Override public void setTitle(int resId)
	{
		setTitle(activity.getString(resId));
	}

	@Override public void setSubtitle(CharSequence subtitle)
	{
		this.subtitle = subtitle;
	}

	@Override public void setSubtitle(int resId)
	{
		setSubtitle(activity.getString(resId));
	}

	@Override public void setCustomView(View view)
	{
		customView = view;
	}

	@Override public void invalidate()
	{
		callback.onPrepareActionMode(this, popupMenu.getMenu());
	}

	@Override public void finish()
	{
		popupMenu.dismiss();
		callback.onDestroyActionMode(this);
	}

	@Override public Menu getMenu()
	{
		return popupMenu.getMenu();
	}

	@Override public CharSequence getTitle()
	{
		return title;
	}

	@Override public CharSequence getSubtitle()
	{
		return subtitle;
	}

	@Override public View getCustomView()
	{
		return customView;
	}

	@Override public MenuInflater getMenuInflater()
	{
		return activity.getMenuInflater();
	}
}
