package helpers;

import android.view.View;

/**
 * End action of the arrow's turn: the turned arrow gets its click listener.
 */
public final class ArrowTurnEndAction implements Runnable {

	public final View view;
	public final PanelToggleListener listener;

	public ArrowTurnEndAction(View view, PanelToggleListener listener) {
		this.view = view;
		this.listener = listener;
	}

	@Override
	public void run() {
		view.setOnClickListener(listener);
	}
}
