/*
 * Pads the sheet container and sets the panel's bottom inset to the bottom system inset, so the
 * content stays above the navigation bar. With no bottom inset, nothing is changed. The insets are
 * consumed in both cases.
 */
package sheet;

import android.view.View;
import android.view.WindowInsets;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.dornezo.zarchiver.R;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {

	public final BottomSheet sheet;
	public final SlidingUpPanelLayout panelLayout;

	public InsetsListener(BottomSheet sheet, SlidingUpPanelLayout panelLayout) {
		this.sheet = sheet;
		this.panelLayout = panelLayout;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		int navBarHeight = insets.getSystemWindowInsetBottom();
		if (navBarHeight <= 0)
			return insets.consumeSystemWindowInsets();
		View vs = sheet.findViewById(R.id.sup_container);
		if (vs != null)
			vs.setPadding(0, 0, 0, navBarHeight);
		panelLayout.setBottomInset(navBarHeight);
		return insets.consumeSystemWindowInsets();
	}
}
