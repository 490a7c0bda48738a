package helpers;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Small view animations.
 */
public final class AnimationUtils {

	/** Slides the view up from below its own bottom edge. */
	public static void slideIn(View view) {
		view.setTranslationY(view.getHeight());
		view.animate().translationY(0).setDuration(250);
	}

	/** Turns an arrow back to its rest position. */
	public static void resetArrow(View view) {
		view.animate().rotation(0).setDuration(300);
	}

	/** Fades the view in from transparent. */
	public static void fadeIn(View view) {
		view.setAlpha(0f);
		view.animate().alpha(1f).setDuration(200);
	}

	/** A single-line text too long for the view scrolls sideways instead of being cut. */
	public static void setupText(TextView view) {
		view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		view.setMarqueeRepeatLimit(-1);
		view.setSelected(true);
	}
}
