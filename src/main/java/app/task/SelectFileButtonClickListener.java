/*
 * Click handler that passes the list adapter's selected items to ZSelectFile.selectItems, and does
 * nothing when the list has no adapter.
 */
package app.task;

import android.view.View;

import entries.EntryAdapter;
import ru.dornezo.zarchiver.ZSelectFile;

public final class SelectFileButtonClickListener implements View.OnClickListener {
	public final ZSelectFile selectFile;
	public SelectFileButtonClickListener(ZSelectFile selectFile) {
		this.selectFile = selectFile;
	}
	@Override
	public void onClick(View v) {
		EntryAdapter adp = selectFile.listView.getListAdapter();
		if(adp != null) {
			selectFile.selectItems(adp.getSelectedItems());
		}
	}
}
