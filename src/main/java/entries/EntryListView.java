package entries;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The select screen's file list, which holds an EntryAdapter. */
public class EntryListView extends ListView
{
	public EntryListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EntryAdapter getListAdapter()
	{
		return (EntryAdapter) getAdapter();
	}
}
