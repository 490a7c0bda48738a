package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import menu.IconListAdapter;
import menu.MenuItemData;
import ru.dornezo.zarchiver.R;
import sheet.BottomSheet;
import sheet.SheetListener;

/**
 * A titled list of MenuItemData in a bottom sheet. A tap sets selectedIndex to the item's id and
 * asks positiveListener whether to close.
 */
public final class ChoiceDialog extends BaseDialog implements SheetListener, AdapterView.OnItemClickListener
{
	private final Context context;
	private final ArrayList<MenuItemData> items;
	private final String title;
	private final int type;
	public int selectedIndex = -1;
	public PositiveListener positiveListener;
	public BottomSheet sheet;

	public ChoiceDialog(Context context, ArrayList<MenuItemData> items, String title, int type)
	{
		this.context = context;
		this.items = items;
		this.title = title;
		this.type = type;
	}

	@Override public final int getType()
	{
		return type;
	}

	public final void showList()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.sheet_list, null, false);
		((TextView)view.findViewById(android.R.id.title)).setText(title);
		IconListAdapter adapter = new IconListAdapter(context);
		adapter.items.addAll(items);
		ListView list = view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		BottomSheet.Params params = new BottomSheet.Params();
		params.contentView = view;
		params.listener = this;
		// Opens over the lower half of the screen; dragging or the arrow shows the rest.
		params.anchorOffset = context.getResources().getDisplayMetrics().heightPixels / 2;
		sheet = new BottomSheet(context, R.style.BottomSheet, params);
		sheet.show();
	}

	@Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		selectedIndex = items.get(position).id;
		if (positiveListener == null || positiveListener.onPositive(this))
			release();
	}

	/** Closing the sheet reports state 1, which unregisters. */
	@Override public final void release()
	{
		if (sheet != null)
			sheet.dismiss();
	}

	/** 0 the sheet was created, 1 it is closing, 2 anchored, 3 expanded. */
	public final void onSheetState(BottomSheet sheet, int state)
	{
		if (state == 0)
			register();
		else if (state == 1)
		{
			this.sheet = null;
			unregister();
		}
	}
}
