/*
 * Click handler that shows the progress view and then asks the archiver to reload the listing of
 * the session's current panel.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.PanelListing;
import ru.dornezo.zarchiver.ZArchiver;

public final class ArchiveButtonClickListener implements View.OnClickListener {
	public final ZArchiver archiver;
	public ArchiveButtonClickListener(ZArchiver archiver) {
		this.archiver = archiver;
	}
	@Override
	public void onClick(View view) {
		archiver.progressView.setVisibility(View.VISIBLE);
		PanelListing item = archiver.session.getCurrent();
		// For a placeholder panel the progress view is shown but no reload is requested.
		if(!item.isPlaceholder())
			archiver.updateList(item.path, "", null, true);
	}
}
