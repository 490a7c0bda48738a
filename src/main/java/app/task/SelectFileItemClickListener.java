/*
 * Item-click handler that builds a FileItem from the clicked row's path and navigates the file
 * selector to it.
 */
package app.task;

import android.view.View;
import android.widget.AdapterView;

import filelist.FileListItem;
import fs.FileItem;
import ru.dornezo.zarchiver.ZSelectFile;

public final class SelectFileItemClickListener implements AdapterView.OnItemClickListener {
	public final ZSelectFile selectFile;
	public SelectFileItemClickListener(ZSelectFile selectFile) {
		this.selectFile = selectFile;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent == null)
			return;
		// The row must be a FileListItem, or the cast throws ClassCastException. Navigation gets a
		// fresh handle built from the row's path.
		final FileListItem item = (FileListItem) parent.getItemAtPosition(position);
		final FileItem handle = new FileItem(item.path);
		selectFile.navigateTo(null, handle, false);
	}
}
