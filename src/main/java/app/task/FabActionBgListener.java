/*
 * Menu-state listener for the file selector's floating action menu. While the menu is open it
 * shows the ibActionBg backdrop, and a tap on the backdrop closes the menu. When the menu closes,
 * the backdrop is hidden again.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZSelectFile;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;

public final class FabActionBgListener implements FloatingActionMenu.OnMenuStateChangeListener {
	public final ZSelectFile selectFile;
	public FabActionBgListener(ZSelectFile selectFile) {
		this.selectFile = selectFile;
	}
	@Override
	public void onMenuStateChanged(boolean isOpened) {
		View bg = selectFile.findViewById(R.id.ibActionBg);
		if(isOpened) {
			bg.setVisibility(View.VISIBLE);
			bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectFile.fabMenu.setMenuState(false);
				}
			});
		}
		else {
			bg.setVisibility(View.GONE);
			// Clearing the listener matches the one installed on open, so a hidden backdrop has no
			// click action.
			bg.setOnClickListener(null);
		}
	}
}
