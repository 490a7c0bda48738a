/*
 * On click, shows the search field and starts an empty search on the select-file screen, unless
 * its list is already in search mode.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.ZSelectFile;

public final class SearchButtonListener implements View.OnClickListener
{

	public final ZSelectFile selectFile;


	public SearchButtonListener(ZSelectFile selectFile)
	{
		this.selectFile = selectFile;
	}


	@Override
	public void onClick(View v)
	{
		selectFile.searchView.setVisibility(View.VISIBLE);
		if (!selectFile.listState.isSearchMode())
			ZSelectFile.startSearch(selectFile, "", null, true);
	}
}
