/*
 * On click, shows a modal list popup under the select-file screen's path view, filled by a
 * FileListAdapter, and navigates to the path of the item that is tapped.
 */
package app.task;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import filelist.FileListAdapter;
import filelist.FileListItem;

import fs.FileItem;

import ru.dornezo.zarchiver.ZSelectFile;

public final class DirectoryPopupListener implements View.OnClickListener
{

	public final ZSelectFile selectFile;


	public DirectoryPopupListener(ZSelectFile selectFile)
	{
		this.selectFile = selectFile;
	}


	@Override
	public void onClick(View view)
	{
		DisplayMetrics dm = selectFile.getResources().getDisplayMetrics();
		final ListPopupWindow popup = new ListPopupWindow(selectFile);
		popup.setAnchorView(selectFile.pathView);
		// Using the larger display side gives the same width in both orientations.
		popup.setContentWidth(Math.max(dm.widthPixels, dm.heightPixels));
		final FileListAdapter ad = new FileListAdapter(selectFile, true, true);
		popup.setAdapter(ad);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (parent != null)
				{
					FileListItem item = (FileListItem)parent.getItemAtPosition(position);
					selectFile.navigateTo(null, new FileItem(item.path), false);
				}
				// The popup is dismissed even when parent is null, so any tap closes it.
				popup.dismiss();
			}
		});
		// If the window token is no longer valid, show throws BadTokenException, and the popup is
		// then simply not shown.
		try
		{
			popup.setModal(true);
			popup.show();
		}
		catch (WindowManager.BadTokenException e)
		{
		}
	}
}
