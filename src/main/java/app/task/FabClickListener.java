/*
 * Click handler for the floating action button. With two or fewer menu items it acts at once; with
 * more, it toggles the menu open or closed.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;

public final class FabClickListener implements View.OnClickListener {
	public final ZArchiver archiver;
	public FabClickListener(ZArchiver archiver) {
		this.archiver = archiver;
	}
	@Override
	public void onClick(View view) {
		FloatingActionMenu menu = archiver.fabMenu;
		if(menu == null)
			return;
		if(menu.itemCount <= 2) {
			// If an action mode is active and the session mode is non-zero, the pending action
			// runs, and the action mode ends only when that action returns true. Otherwise the
			// menu's tag, if set, is the Integer id of the menu action to run.
			if (archiver.actionMode != null && archiver.session.mode != 0) {
				if (archiver.session.pendingAction.apply(archiver, true))
					archiver.actionMode.finish();
			} else
				if(menu.getTag() != null)
					archiver.onMenuAction((Integer) archiver.fabMenu.getTag());
		} else {
			menu.setOpened(!menu.isOpened(), menu.animated);
		}
	}
}
