package entries;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.BitSet;
import java.util.List;

import filelist.FileListAdapter;
import ru.dornezo.zarchiver.R;

/**
 * The select screen's entries, each of which can be selected. Rows are drawn as the main
 * screen's FileListAdapter draws them, selected ones on a tinted background.
 */
public final class EntryAdapter extends BaseAdapter
{
	private final FileListAdapter rows;
	private final BitSet selected = new BitSet();

	public EntryAdapter(Activity activity)
	{
		rows = new FileListAdapter(activity, true, false);
	}

	/** Shows a new list, with nothing selected. */
	public void setEntries(List<? extends FileEntry> entries)
	{
		rows.entries = entries;
		selected.clear();
		notifyDataSetChanged();
	}

	public void toggle(int position)
	{
		selected.flip(position);
		notifyDataSetChanged();
	}

	/** The positions of the selected entries, in list order. */
	public int[] getSelectedItems()
	{
		return selected.stream().toArray();
	}

	@Override
	public int getCount()
	{
		return rows.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		return rows.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		view = rows.getView(position, view, parent);
		view.setBackgroundResource(selected.get(position) ? R.color.selected_item : 0);
		return view;
	}
}
