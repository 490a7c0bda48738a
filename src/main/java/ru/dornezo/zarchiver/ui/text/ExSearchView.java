package ru.dornezo.zarchiver.ui.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

/** A search field that hands a submitted query, with the file types chosen, to its listeners. */
public class ExSearchView extends SearchView
{
	public interface OnSearchSubmitListener
	{
		void onSearchSubmit(String query, String[] types);
	}

	public interface OnSearchListener
	{
		void onSearch(String query, String[] types);
	}

	/** The file types the search keeps to, as ArchiveUtil.getFilterTypes reads them; null for all. */
	public String[] types;
	public OnSearchSubmitListener submitListener;
	public OnSearchListener searchListener;

	public ExSearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setIconifiedByDefault(false);
		setOnQueryTextListener(new OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				if (submitListener != null)
					submitListener.onSearchSubmit(query, types);
				if (searchListener != null)
					searchListener.onSearch(query, types);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String text)
			{
				return false;
			}
		});
	}
}
