/*
 * Fades a view in just before it is first drawn, then removes itself from the view tree observer
 * so the fade runs only once; returning true lets that frame draw.
 */
package activity;

import android.view.View;
import android.view.ViewTreeObserver;

import helpers.AnimationUtils;

public final class OneShotPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final View view;

    public OneShotPreDrawListener(View view) {
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        AnimationUtils.fadeIn(this.view);
        this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
