/*
 * Item-click listener that passes the clicked list and position, together with the bound
 * ZArchiver, to the static ZArchiver.onListItemClick.
 */
package app.task;

import android.view.View;
import android.widget.AdapterView;

import ru.dornezo.zarchiver.ZArchiver;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
	public final ZArchiver archiver;
	public ItemClickListener(ZArchiver archiver) {
		this.archiver = archiver;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ZArchiver.onListItemClick(archiver, parent, position);
	}
}
