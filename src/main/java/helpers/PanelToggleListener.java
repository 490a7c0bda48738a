package helpers;

import android.view.View;
import android.view.ViewParent;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

/**
 * Click listener of the arrow in a sliding panel: moves the enclosing panel from EXPANDED back to
 * its anchor, and from any other state to EXPANDED.
 */
public final class PanelToggleListener implements View.OnClickListener {

	public final View view;

	public PanelToggleListener(View view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		ViewParent p = view.getParent();
		while (!(p instanceof SlidingUpPanelLayout))
			p = p.getParent();
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) p;
		panel.setPanelState(panel.getPanelState() == PanelState.EXPANDED ? PanelState.ANCHORED : PanelState.EXPANDED);
	}
}
