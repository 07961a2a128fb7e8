/*
 * Draws the scanning frame over the camera preview and animates a laser through it. onSizeChanged
 * computes frameRect and setScanConfig supplies colours, hint and laser style. The animation
 * starts only once both exist, whichever of the two arrives second. The animator's update listener
 * is given this view, and onDraw reads the public linePosition, clamped into the frame, to place
 * the line or the grid.
 */
package com.taldavio.barcodescan.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.scan.config.ScanLineStyle;
import app.scan.config.ScanParams;
import app.scan.ui.ViewfinderAnimatorListener;

import com.taldavio.barcodescan.R;

/**
 * The scan frame: a dimmed mask around it, its corners, the moving laser (a line, or a grid of
 * points) in the scan colour, and the hint text below it.
 */
public class ViewfinderView extends View {
    public boolean animating;
    public int linePosition;
    public Rect frameRect;
    private ScanParams scanConfig;
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanConfig(ScanParams scanConfig) {
        this.scanConfig = scanConfig;
        startAnimation();
    }

    public void stop() {
        animating = false;
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame is a centred square of 70% of the shorter side. A 1080x1920 view gives side
        // 756 and frameRect (162, 582, 918, 1338).
        int side = (int) (Math.min(w, h) * 0.7f);
        // fullScreenScan is read only here. A config set after the first layout does not change
        // the frame until the next size change.
        frameRect = scanConfig != null && scanConfig.fullScreenScan ? new Rect(0, 0, w, h)
                : new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        startAnimation();
    }

    private void startAnimation() {
        // Returns until both the config and the frame exist.
        if (scanConfig == null || frameRect == null) return;
        // Cancels the previous animator, so a size change or a new config does not leave two
        // animators driving the line.
        stop();
        animating = true;
        // Moves from the frame's top to its bottom in 2.5 s and repeats until stop() cancels it.
        animator = ValueAnimator.ofInt(frameRect.top, frameRect.bottom);
        animator.setDuration(2500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ViewfinderAnimatorListener(this));
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scanConfig == null || frameRect == null) return;
        Rect f = frameRect;
        // The mask is four rectangles (above, below, left and right of the frame), which leaves
        // the frame itself clear.
        paint.setColor(getContext().getColor(R.color.mn_scan_viewfinder_mask));
        canvas.drawRect(0, 0, getWidth(), f.top, paint);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, paint);
        int scanColor = Color.parseColor(scanConfig.scanColor);
        paint.setColor(scanColor);
        // The corner arms are a tenth of the frame width and 6 px thick, so a 756 px frame gets 75
        // px arms.
        int corner = f.width() / 10;
        int thick = 6;
        canvas.drawRect(f.left, f.top, f.left + corner, f.top + thick, paint);
        canvas.drawRect(f.left, f.top, f.left + thick, f.top + corner, paint);
        canvas.drawRect(f.right - corner, f.top, f.right, f.top + thick, paint);
        canvas.drawRect(f.right - thick, f.top, f.right, f.top + corner, paint);
        canvas.drawRect(f.left, f.bottom - thick, f.left + corner, f.bottom, paint);
        canvas.drawRect(f.left, f.bottom - corner, f.left + thick, f.bottom, paint);
        canvas.drawRect(f.right - corner, f.bottom - thick, f.right, f.bottom, paint);
        canvas.drawRect(f.right - thick, f.bottom - corner, f.right, f.bottom, paint);
        // Clamped, so a position outside the frame still draws on the frame's top or bottom edge.
        int line = Math.max(f.top, Math.min(linePosition, f.bottom));
        if (scanConfig.scanLineStyle == ScanLineStyle.Grid) {
            // a grid of points, gridColumn across, reaching gridHeight above the line
            float step = (float) f.width() / Math.max(1, scanConfig.gridColumn);
            // Rows go up from the line every step pixels and stop at gridHeight above it or at the
            // frame top, whichever is nearer the line.
            for (float y = line; y > Math.max(f.top, line - scanConfig.gridHeight); y -= step) {
                for (float x = f.left + step / 2; x < f.right; x += step) {
                    canvas.drawCircle(x, y, 2, paint);
                }
            }
        } else {
            // A 4 px bar that spans the frame between the corner thicknesses.
            canvas.drawRect(f.left + thick, line - 2, f.right - thick, line + 2, paint);
        }
        paint.setColor(Color.parseColor(scanConfig.hintTextColor));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scanConfig.hintTextSize, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        // The hint sits two text heights below the frame, but never lower than one text height
        // above the view's bottom.
        float hintY = Math.min(getHeight() - paint.getTextSize(), f.bottom + paint.getTextSize() * 2);
        canvas.drawText(scanConfig.hintText, f.centerX(), hintY, paint);
    }
}
