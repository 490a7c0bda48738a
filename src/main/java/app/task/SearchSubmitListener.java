/*
 * On submit, reloads the main screen's list for the session's current path, filtered by the typed
 * query and the chosen types.
 */
package app.task;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

public final class SearchSubmitListener implements ExSearchView.OnSearchSubmitListener {
	public final ZArchiver archiver;
	public SearchSubmitListener(ZArchiver archiver) {
		this.archiver = archiver;
	}

	@Override
	public void onSearchSubmit(String string, String[] types) {
		archiver.updateList(archiver.session.currentPath, string, types, false);
	}
}
