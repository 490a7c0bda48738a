/*
 * When the search view closes, reloads the list if it was in search mode. It then hides the search
 * view on compact layouts and leaves it visible otherwise. Returning false lets SearchView run its
 * default close handling.
 */
package app.task;

import android.view.View;
import android.widget.SearchView;

import ru.dornezo.zarchiver.ZSelectFile;

import display.ViewUtils;

public final class SearchCloseListener implements SearchView.OnCloseListener
{

	public final ZSelectFile selectFile;


	public SearchCloseListener(ZSelectFile selectFile)
	{
		this.selectFile = selectFile;
	}


	@Override
	public boolean onClose()
	{
		if (selectFile.listState.isSearchMode())
			selectFile.updateList(false, true);
		selectFile.searchView.setVisibility(ViewUtils.isCompact(selectFile) ? View.GONE : View.VISIBLE);
		return false;
	}
}
