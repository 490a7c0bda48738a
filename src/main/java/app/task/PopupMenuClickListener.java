/*
 * Click handler that opens a modal dropdown anchored on the title view, listing the session's
 * current path through a FileListAdapter. Tapping a row runs the archiver's normal item-click
 * handling and closes the popup. Long-pressing a row runs the long-click handling and closes the
 * popup only if that handling returned true. The anchor is made unclickable while the popup is
 * built, and clickable again on both the failure path and the success path.
 */
package app.task;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.lang.reflect.Field;

import filelist.FileListAdapter;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZArchiver;
import common.ArchiveUtils;

public final class PopupMenuClickListener implements View.OnClickListener {
	public final ZArchiver archiver;
	public final View anchorView;

	public PopupMenuClickListener(ZArchiver archiver, View anchorView) {
		this.archiver = archiver;
		this.anchorView = anchorView;
	}

	@Override
	public void onClick(View view) {
		anchorView.setClickable(false);
		FileListAdapter fla = new FileListAdapter(archiver, false, true);
		fla.setPath(archiver.session.currentPath);
		DisplayMetrics dm = archiver.getResources().getDisplayMetrics();
		// Taking the larger screen dimension gives the same requested content width in either
		// orientation.
		int maxWidth = Math.max(dm.widthPixels, dm.heightPixels);
		final ListPopupWindow popup = new ListPopupWindow(archiver);
		popup.setAnchorView(archiver.titleView);
		popup.setContentWidth(maxWidth);
		popup.setAdapter(fla);
		popup.setBackgroundDrawable(archiver.getDrawable(R.drawable.bg_title_menu));
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ZArchiver.onListItemClick(archiver, parent, position);
				popup.dismiss();
			}
		});
		// If showing fails, the anchor is re-enabled and the long-click setup below is skipped.
		try {
			popup.setModal(true);
			popup.show();
		} catch(Exception ignored) {
			anchorView.setClickable(true);
			return;
		}
		AdapterView.OnItemLongClickListener listener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the press unconsumed and the popup open.
				if(ZArchiver.onListItemLongClick(archiver, parent, position)) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		};
		// the popup's internal list view is only reachable through reflection
		Field f = ArchiveUtils.findField(ListPopupWindow.class, "mDropDownList");
		// Runs after show() so the dropdown list can be read from the popup. A missing field or a
		// failed read simply leaves long-press without a handler.
		if(f != null) {
			f.setAccessible(true);
			ListView lv = null;
			try {
				lv = (ListView) f.get(popup);
			} catch(Exception ignored) {}
			if(lv != null) {
				lv.setOnItemLongClickListener(listener);
			}
		}
		anchorView.setClickable(true);
	}
}
