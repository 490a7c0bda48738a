package menu;

import android.graphics.drawable.Drawable;

/**
 * One row of a menu or choice list: an id handed back when it is picked, a title and an icon.
 */
public final class MenuItemData
{
	public final int id;
	public final String title;
	public final Drawable icon;

	public MenuItemData(int id, String title, Drawable icon)
	{
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	/** An icon-only row. */
	public MenuItemData(Drawable icon)
	{
		this(0, null, icon);
	}
}
