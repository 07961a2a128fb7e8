/*
 * Inflates the action menu layout and keeps its flash icon, flash text and album button in public
 * fields. The close, flash and album buttons are wired to three click listener objects, and each
 * of them is given this view rather than a listener.
 */
package com.taldavio.barcodescan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.scan.config.ScanParams;
import app.scan.ui.CancelClickListener;
import app.scan.ui.FlashToggleClickListener;
import app.scan.ui.ScanActionClickListener;
import app.scan.ui.ScanActionListener;

import com.taldavio.barcodescan.R;

/**
 * The scan screen's buttons: close, flash (icon and text) and photo album.
 */
public class ScanActionMenuView extends FrameLayout {
    /**
     * Null until setOnScanActionMenuListener runs. The click listeners hold this view, so a
     * listener set after construction can still be reached through this public field.
     */
    public ScanActionListener listener;
    public ScanParams scanConfig;
    public View menuContainer;
    public View flashLayout;
    public View albumView;
    public ImageView flashIcon;
    public TextView flashText;

    public ScanActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mn_scan_action_menu, this);
        menuContainer = findViewById(R.id.rl_default_menu);
        flashLayout = findViewById(R.id.btn_scan_light);
        albumView = findViewById(R.id.btn_photo);
        flashIcon = findViewById(R.id.iv_scan_light);
        flashText = findViewById(R.id.tv_scan_light);
        // The close button is looked up only here and is not kept in a field.
        findViewById(R.id.btn_close).setOnClickListener(new CancelClickListener(this));
        flashLayout.setOnClickListener(new FlashToggleClickListener(this));
        albumView.setOnClickListener(new ScanActionClickListener(this));
    }

    public void setOnScanActionMenuListener(ScanActionListener listener) {
        this.listener = listener;
    }
}
