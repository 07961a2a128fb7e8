/*
 * Shows a captured frame full-screen and puts a clickable marker, 48 dp square, over the centre of
 * each barcode's bounding box. showPoints maps bitmap coordinates to view coordinates with one
 * centre-crop scale and offset shared by all markers. Each marker's click listener gets this view
 * and its barcode, and the cancel button's listener gets this view.
 */
package com.taldavio.barcodescan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.scan.config.ScanParams;
import app.scan.ui.ClearResultClickListener;
import app.scan.ui.ScanListener;
import app.scan.ui.ScanResultClickListener;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.R;

import java.util.List;

/**
 * Shows the frame several codes were found in, with one marker per code to pick it.
 */
public class ScanResultPointView extends FrameLayout {
    /**
     * Both must hold the view's pixel size before showPoints runs. If both stay zero, the scale is
     * zero and every marker lands just off the top-left corner.
     */
    public int screenWidth;
    public int screenHeight;
    public ScanListener listener;
    public ScanParams scanConfig;
    public FrameLayout container;
    public Bitmap bitmap;
    private final ImageView frameView;

    public ScanResultPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mn_scan_result_point_view, this);
        frameView = findViewById(R.id.iv_show_result);
        container = findViewById(R.id.fl_result_point_root);
        findViewById(R.id.tv_cancle).setOnClickListener(new ClearResultClickListener(this));
    }

    public void setOnResultPointClickListener(ScanListener listener) {
        this.listener = listener;
    }

    public void setScanConfig(ScanParams scanConfig) {
        this.scanConfig = scanConfig;
    }

    /**
     * The frame fills the screen (centre crop), so each code's centre is scaled and shifted the
     * same way.
     */
    public void showPoints(Bitmap frame, List<Barcode> barcodes) {
        bitmap = frame;
        frameView.setImageBitmap(frame);
        // Old markers are removed before the null check, so showPoints with a null frame clears
        // both the image and the markers.
        container.removeAllViews();
        if (frame == null) return;
        // Centre crop: the larger ratio makes the frame cover the screen, and the other side
        // overflows and is centred with a negative offset. For example, a 1080x2400 screen and a
        // 720x1280 frame give scale max(1.5, 1.875) = 1.875, dx = (1080 - 1350) / 2 = -135 and dy
        // = 0.
        float scale = Math.max((float) screenWidth / frame.getWidth(), (float) screenHeight / frame.getHeight());
        float dx = (screenWidth - frame.getWidth() * scale) / 2;
        float dy = (screenHeight - frame.getHeight() * scale) / 2;
        // 48 dp in pixels, for example 144 px at density 3.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (Barcode barcode : barcodes) {
            Rect box = barcode.getBoundingBox();
            // A code without a bounding box gets no marker.
            if (box == null) continue;
            View point = LayoutInflater.from(getContext()).inflate(R.layout.mn_scan_result_point_item_view, container, false);
            LayoutParams params = new LayoutParams(size, size);
            // The margins centre the marker on the code's mapped centre. With the numbers above, a
            // box centred at x 400 maps to 400 * 1.875 - 135 = 615, so leftMargin = 615 - 72 =
            // 543.
            params.leftMargin = (int) (box.centerX() * scale + dx) - size / 2;
            params.topMargin = (int) (box.centerY() * scale + dy) - size / 2;
            point.setOnClickListener(new ScanResultClickListener(this, barcode));
            container.addView(point, params);
        }
    }
}
