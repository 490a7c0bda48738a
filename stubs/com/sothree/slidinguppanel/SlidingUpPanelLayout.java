// A stand-in for the sliding-up panel library, written for this project.
package com.sothree.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: the first fills the layout, the second is the panel, laid at the bottom and
 * dragged or slid between the {@link PanelState}s.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	/** COLLAPSED is below the bottom edge, ANCHORED shows the anchor offset, EXPANDED the whole panel. */
	public enum PanelState { EXPANDED, COLLAPSED, ANCHORED }

	public interface PanelSlideListener {
		/** The panel moved (dragged or sliding). */
		void onPanelSlide();

		/** The panel came to rest in a new state. */
		void onPanelStateChanged(PanelState state);
	}

	private static final int SLIDE_MS = 250;

	private final int touchSlop;
	private PanelState state = PanelState.EXPANDED;
	private int anchorOffset = -1;
	private int bottomInset;
	private PanelSlideListener listener;
	private View scrollableView;
	/** Panel top while dragged or sliding, -1 when it sits at its state's place. */
	private int slideTop = -1;
	private boolean dragging;
	private boolean movingDown;
	private float downY;
	private float lastY;
	private int downTop;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Shows {@code offset} pixels of the panel and puts it in ANCHORED. */
	public void setAnchorOffset(int offset) {
		anchorOffset = offset;
		state = PanelState.ANCHORED;
		requestLayout();
	}

	/** Raises the anchored panel by {@code inset} pixels (the navigation bar under it). */
	public void setBottomInset(int inset) {
		bottomInset = inset;
		requestLayout();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		this.listener = listener;
	}

	/** A view in the panel that scrolls; while EXPANDED, it keeps the drags it can scroll. */
	public void setScrollableView(View view) {
		scrollableView = view;
	}

	public PanelState getPanelState() {
		return state;
	}

	/** Slides the panel to {@code newState}; before the first layout it is put there at once. */
	public void setPanelState(PanelState newState) {
		if (newState == state)
			return;
		if (isLaidOut()) {
			slideTo(newState);
		}
		else {
			settle(newState);
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View content = getChildAt(0);
		content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		View panel = getChildAt(1);
		int top = slideTop >= 0 ? slideTop : topFor(state);
		int left = (r - l - panel.getMeasuredWidth()) / 2;
		panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			down(ev);
		}
		else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
			float dy = ev.getY() - downY;
			boolean listScrolls = scrollableView != null && state == PanelState.EXPANDED
					&& (dy < 0 || scrollableView.canScrollVertically(-1));
			if (Math.abs(dy) > touchSlop && downY >= getChildAt(1).getTop() && !listScrolls) {
				dragging = true;
				movingDown = dy > 0;
				lastY = ev.getY();
			}
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				down(ev);
				// Touches above the panel are left to the views below
				return downY >= getChildAt(1).getTop();
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(ev.getY() - downY) > touchSlop)
					dragging = true;
				if (dragging) {
					if (ev.getY() != lastY)
						movingDown = ev.getY() > lastY;
					lastY = ev.getY();
					int top = downTop + (int) (ev.getY() - downY);
					moveTo(Math.max(topFor(PanelState.EXPANDED), Math.min(getHeight(), top)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					slideTo(stopAfterDrag(getChildAt(1).getTop(), movingDown));
				}
				return true;
			default:
				return true;
		}
	}

	private void down(MotionEvent ev) {
		downY = lastY = ev.getY();
		downTop = getChildAt(1).getTop();
		dragging = false;
	}

	/** The next state in the direction of the drag. */
	private PanelState stopAfterDrag(int top, boolean down) {
		boolean anchored = anchorOffset > 0;
		int anchorTop = topFor(PanelState.ANCHORED);
		if (down)
			return anchored && top <= anchorTop ? PanelState.ANCHORED : PanelState.COLLAPSED;
		return anchored && top >= anchorTop ? PanelState.ANCHORED : PanelState.EXPANDED;
	}

	private int topFor(PanelState s) {
		int expandedTop = getHeight() - getChildAt(1).getMeasuredHeight();
		switch (s) {
			case COLLAPSED:
				return getHeight();
			case ANCHORED:
				return Math.max(expandedTop, getHeight() - anchorOffset - bottomInset);
			default:
				return expandedTop;
		}
	}

	private void moveTo(int top) {
		slideTop = top;
		View panel = getChildAt(1);
		panel.offsetTopAndBottom(top - panel.getTop());
		if (listener != null)
			listener.onPanelSlide();
	}

	private void slideTo(final PanelState target) {
		ValueAnimator anim = ValueAnimator.ofInt(getChildAt(1).getTop(), topFor(target));
		anim.setDuration(SLIDE_MS);
		anim.addUpdateListener(a -> moveTo((Integer) a.getAnimatedValue()));
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				slideTop = -1;
				settle(target);
			}
		});
		anim.start();
	}

	private void settle(PanelState target) {
		if (target == state)
			return;
		state = target;
		if (listener != null)
			listener.onPanelStateChanged(target);
	}
}
