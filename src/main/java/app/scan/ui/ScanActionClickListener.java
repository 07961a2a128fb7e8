package app.scan.ui;

import app.dialog.HideCallbackAdapter;

import android.view.View;

import com.taldavio.barcodescan.view.ScanActionMenuView;

/**
 * Forwards a menu button click to the activity's openGallery. Ignored when no listener is set.
 */
public final class ScanActionClickListener implements View.OnClickListener {
    public final ScanActionMenuView actionMenuView;

    public ScanActionClickListener(ScanActionMenuView actionMenuView) {
        this.actionMenuView = actionMenuView;
    }

    @Override
    public void onClick(View v) {
        ScanActionListener listener = actionMenuView.listener;
        if (listener != null) {
            ((HideCallbackAdapter) listener).activity.openGallery();
        }
    }
}
