/*
 * Moves the viewfinder's scan line: while the view is animating, each step stores the animated
 * integer as linePosition and requests a redraw of the frame rectangle grown by 2 pixels on every
 * side.
 */
package app.scan.ui;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.taldavio.barcodescan.view.ViewfinderView;

/** 动画线 */
public final class ViewfinderAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final ViewfinderView viewfinderView;

    public ViewfinderAnimatorListener(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!this.viewfinderView.animating) return;
        this.viewfinderView.linePosition = (Integer) animation.getAnimatedValue();
        try {
            Rect frameRect = viewfinderView.frameRect;
            viewfinderView.postInvalidate(
                    frameRect.left-2,
                    frameRect.top-2,
                    frameRect.right+2,
                    frameRect.bottom+2);
        } catch (Exception e) {
            // If frameRect is null, reading its fields throws and the whole view is redrawn
            // instead.
            viewfinderView.postInvalidate();
        }
    }
}
