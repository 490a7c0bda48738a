/*
 * Passes each search, with its query and items, to ZSelectFile.startSearch along with the
 * selectFile given at construction and a false flag.
 */
package app.task;

import ru.dornezo.zarchiver.ZSelectFile;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

public final class SelectFileSearchListener implements ExSearchView.OnSearchListener
{

	public final ZSelectFile selectFile;


	public SelectFileSearchListener(ZSelectFile selectFile)
	{
		this.selectFile = selectFile;
	}


	@Override
	public void onSearch(String query, String[] items)
	{
		ZSelectFile.startSearch(selectFile, query, items, false);
	}
}
