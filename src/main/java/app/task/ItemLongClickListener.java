/*
 * Long-click listener that delegates to ZArchiver.onListItemLongClick for the bound instance. It
 * returns that answer, so the press counts as consumed only when the method returns true.
 */
package app.task;

import android.view.View;
import android.widget.AdapterView;

import ru.dornezo.zarchiver.ZArchiver;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	public final ZArchiver archiver;
	public ItemLongClickListener(ZArchiver archiver) {
		this.archiver = archiver;
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return ZArchiver.onListItemLongClick(archiver, parent, position);
	}
}
