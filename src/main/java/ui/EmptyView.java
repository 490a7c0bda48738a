/*
 * A view that measures as zero by zero, draws nothing and ignores every visibility change, so it
 * keeps its initial visibility however callers set it.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class EmptyView extends View {
    public EmptyView(Context context) {
        super(context);
    }

    @Override
    public final void draw(Canvas canvas) {
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public void setVisibility(int visibility) {
    }
}
