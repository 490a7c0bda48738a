/*
 * When the sheet is shown with its panel anchored, makes the content's expand view visible and
 * clickable, and a click on it expands the panel fully. In any other state, or when there is no
 * expand view, nothing changes.
 */
package sheet;

import android.content.DialogInterface;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.dornezo.zarchiver.R;

public final class ExpandOnShowListener implements DialogInterface.OnShowListener {

	public final BottomSheet sheet;
	public final SlidingUpPanelLayout panelLayout;

	public ExpandOnShowListener(BottomSheet sheet, SlidingUpPanelLayout panelLayout) {
		this.sheet = sheet;
		this.panelLayout = panelLayout;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		if (panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
			View vb = sheet.params.contentView.findViewById(R.id.expand);
			if (vb != null) {
				vb.setVisibility(View.VISIBLE);
				vb.setClickable(true);
				vb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
					}
				});
			}
		}
	}
}
