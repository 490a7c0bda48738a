/*
 * Starts the slide-in animation on the content's first pre-draw and then removes itself, so the
 * animation runs once. Returning true lets that frame draw.
 */
package sheet;

import android.view.ViewTreeObserver;

import helpers.AnimationUtils;

public final class SheetPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	public final BottomSheet sheet;

	public SheetPreDrawListener(BottomSheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public boolean onPreDraw() {
		AnimationUtils.slideIn(sheet.params.contentView);
		sheet.params.contentView.getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	}
}
