/*
 * A dialog that hosts a content view in a SlidingUpPanelLayout and slides it in from the bottom.
 * onCreate sets the window's gravity and width, sizes the content, and wires helper listeners that
 * each hold this sheet: pre-draw slide-in, outside-touch dismiss, panel states, insets and an
 * expand button on show. A listener in params must be a ChoiceDialog. It is told state 0 on create
 * and 1 on dismiss, and PanelStateListener reports states 2 and 3.
 */
package sheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.dialogs.ChoiceDialog;

import ru.dornezo.zarchiver.R;

import ui.AppStorage;

public final class BottomSheet extends Dialog {

	@SuppressWarnings("WeakerAccess")
	public static final class Params {

		public View contentView;
		public boolean cancelable = true;
		public SheetListener listener;
		/**
		 * Applied only when greater than zero; the default -1 keeps the panel's own anchor.
		 */
		public int anchorOffset = -1;
		/**
		 * A value of zero or less falls back to the bottomsheet_width dimension, then to
		 * availableHeight.
		 */
		public int width = 0; //auto width or specific width in pixels
		public int gravity = Gravity.CENTER_HORIZONTAL;
		/**
		 * Makes the navigation bar translucent and pads the sheet by the bottom inset; it is
		 * forced to false when the window is null.
		 */
		public boolean layoutNoLimits = false;
		/**
		 * When false, no elevation is set, and show clears the dim behind the dialog.
		 */
		public boolean elevated = true;
	}

	public final Params params;
	public final SheetListener listener;

	/**
	 * params must not be null, since its listener is read here, before onCreate's check.
	 */
	public BottomSheet(Context context, int themeResId, Params params) {
		super(context, themeResId);
		this.params = params;
		this.listener = params.listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (params == null || params.contentView == null)
			throw new IllegalStateException("Unable to create BottomSheet, missing params");

		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// BOTTOM is always combined with the horizontal gravity from params, so the window
			// sits on the bottom edge.
			lp.gravity = Gravity.BOTTOM | params.gravity;
			// Window animations are off because SheetPreDrawListener animates the content itself.
			lp.windowAnimations = 0;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			if (params.layoutNoLimits)
				lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			window.setAttributes(lp);
		}
		else {
			Log.e("BottomSheet", "Window came back as null, unable to set defaults");
			params.layoutNoLimits = false;
		}
		super.onCreate(savedInstanceState);
		setCancelable(params.cancelable);
		setCanceledOnTouchOutside(params.cancelable);

		Context ctx = getContext();
		int width = params.width;

		// Override width if needed
		if (width <= 0)
			width = ctx.getResources().getDimensionPixelSize(R.dimen.bottomsheet_width);
		// For example, with width 0 and a dimension of 0, a 1920x1080 landscape screen outside
		// multi-window gives 1080; otherwise the result is -1, which equals MATCH_PARENT.
		if (width <= 0)
			width = availableHeight(ctx);
		ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(params.contentView, vlp);

		// Trigger animation in
		params.contentView.getViewTreeObserver().addOnPreDrawListener(new SheetPreDrawListener(this));

		// Outside dismiss handling
		if (params.cancelable)
			findViewById(R.id.outside).setOnTouchListener(new OutsideTouchListener(this));

		// The content view must contain sup_sliding, outside when cancelable, and sup_container
		// when elevated, because these lookups are used without null checks.
		final SlidingUpPanelLayout panelLayout = findViewById(R.id.sup_sliding);
		if (params.anchorOffset > 0)
			panelLayout.setAnchorOffset(params.anchorOffset);
		panelLayout.setPanelSlideListener(new PanelStateListener(this));

		if (params.layoutNoLimits) {
			// Keep the sheet content above the navigation bar
			getWindow().getDecorView().setOnApplyWindowInsetsListener(new InsetsListener(this, panelLayout));
		}

		if (params.elevated) {
			findViewById(R.id.sup_container).setElevation(12f);
		}

		// When a standard list is present, it is registered with the panel so that list scrolling
		// is told apart from panel dragging.
		final View scroll = findViewById(android.R.id.list);
		if (scroll != null)
			panelLayout.setScrollableView(scroll);

		setOnShowListener(new ExpandOnShowListener(this, panelLayout));

		if (listener != null)
			((ChoiceDialog) listener).onSheetState(this, 0);
	}

	@Override
	public void show() {
		super.show();
		if (!params.elevated) {
			Window w = getWindow();
			if (w != null)
				w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	@Override
	public void dismiss() {
		// The listener hears state 1 before the dialog closes.
		if (listener != null)
			((ChoiceDialog) listener).onSheetState(this, 1);
		super.dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An ACTION_DOWN the dialog receives dismisses a cancelable sheet.
		if (params.cancelable && event.getAction() == MotionEvent.ACTION_DOWN)
			dismiss();
		return super.onTouchEvent(event);
	}

	// Screen height in landscape outside multi-window, else -1 (match parent)
	public static int availableHeight(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screen = new Point(0, 0);
		display.getSize(screen);
		// For example, 1920x1080 gives 1080, while 1080x1920, or an Activity in multi-window,
		// gives -1.
		return (((screen.x >= screen.y) && !(context instanceof Activity && AppStorage.isInMultiWindow((Activity)context))) ? screen.y : -1);
	}
}
