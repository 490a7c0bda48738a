package app.task;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

public final class SearchResultListener implements ExSearchView.OnSearchSubmitListener {
	public final ZArchiver archiver;
	public SearchResultListener(ZArchiver archiver) {
		this.archiver = archiver;
	}

	@Override
	public void onSearchSubmit(String string, String[] types) {
		// Reruns the list for the current path with the query text and types.
		archiver.updateList(archiver.session.currentPath, string, types, false);
	}
}
