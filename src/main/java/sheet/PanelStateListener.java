/*
 * Maps panel states to sheet behaviour. Collapsing dismisses the sheet. Expanding turns the expand
 * arrow 180 degrees and reports state 3. Anchoring resets the arrow and reports state 2. Reports
 * go to the sheet's listener, cast to ChoiceDialog, and slide progress is ignored.
 */
package sheet;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.dialogs.ChoiceDialog;

import ru.dornezo.zarchiver.R;

import helpers.AnimationUtils;
import helpers.ArrowTurnEndAction;
import helpers.PanelToggleListener;

public final class PanelStateListener implements SlidingUpPanelLayout.PanelSlideListener {

	public final BottomSheet sheet;


	public PanelStateListener(BottomSheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
		if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) { //on exit
			sheet.dismiss();
		}
		else if (state == SlidingUpPanelLayout.PanelState.EXPANDED) { //show collapsed arrow
			View vb = sheet.findViewById(R.id.expand);
			if (vb != null) {
				PanelToggleListener toggle = new PanelToggleListener(vb);
				// The arrow view and a toggle built for it are given to the action that runs when
				// the 300 ms turn ends.
				ArrowTurnEndAction endAction = new ArrowTurnEndAction(vb, toggle);
				vb.animate().rotation(180).setDuration(300).withEndAction(endAction);
			}
			if (sheet.listener != null)
				((ChoiceDialog) sheet.listener).onSheetState(sheet, 3);
		}
		else if (state == SlidingUpPanelLayout.PanelState.ANCHORED) { //show expand arrow
			View vb = sheet.findViewById(R.id.expand);
			if (vb != null)
				AnimationUtils.resetArrow(vb);
			if (sheet.listener != null)
				((ChoiceDialog) sheet.listener).onSheetState(sheet, 2);
		}
	}

	@Override
	public void onPanelSlide() {
	}

}
