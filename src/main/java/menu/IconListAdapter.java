/*
 * Adapts the public items list to a list view: each row is the platform's single-line text view
 * showing the item's title, with its icon drawn at the start and spaced from the text by the
 * view's own start padding. Row ids are the items' ids, so a click reports the id the item was
 * built with.
 */
package menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows MenuItemData rows: the icon at the start, then the title.
 */
public final class IconListAdapter extends BaseAdapter
{
	public final ArrayList<MenuItemData> items = new ArrayList<>();
	private final LayoutInflater inflater;

	public IconListAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}

	@Override public int getCount()
	{
		return items.size();
	}

	@Override public MenuItemData getItem(int position)
	{
		return items.get(position);
	}

	@Override public long getItemId(int position)
	{
		return items.get(position).id;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is; only its text and icon are replaced.
		TextView tv = (TextView)(convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		MenuItemData item = items.get(position);
		tv.setText(item.title);
		tv.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
		tv.setCompoundDrawablePadding(tv.getPaddingStart());
		return tv;
	}
}
