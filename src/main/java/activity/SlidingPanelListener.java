/*
 * Closes the open-as dialog's panel with closePanel(false) when the sliding panel reaches the
 * collapsed state; slide progress itself is ignored.
 */
package activity;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.dornezo.zarchiver.activity.OpenAsDlg;

public final class SlidingPanelListener implements SlidingUpPanelLayout.PanelSlideListener
{
	public final OpenAsDlg dialog;

	public SlidingPanelListener(OpenAsDlg dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onPanelSlide()
	{
	}

	@Override
	public final void onPanelStateChanged(SlidingUpPanelLayout.PanelState state)
	{
		if (state == SlidingUpPanelLayout.PanelState.COLLAPSED)
		{
			dialog.closePanel(false);
		}
	}

}
