/*
 * Cancel button handler: when the menu view has a listener, it takes the preview activity from it
 * as a HideCallbackAdapter, sets result code 2 with an empty intent, and calls exit; with no
 * listener the click does nothing.
 */
package app.scan.ui;

import app.dialog.HideCallbackAdapter;

import android.content.Intent;
import android.view.View;

import com.taldavio.barcodescan.ui.ScanPreviewActivity;
import com.taldavio.barcodescan.view.ScanActionMenuView;

public final class CancelClickListener implements View.OnClickListener {
    public final ScanActionMenuView actionMenuView;

    public CancelClickListener(ScanActionMenuView actionMenuView) {
        this.actionMenuView = actionMenuView;
    }

    @Override
    public void onClick(View v) {
        ScanActionListener listener = actionMenuView.listener;
        if (listener != null) {
            ScanPreviewActivity activity = ((HideCallbackAdapter) listener).activity;
            activity.setResult(2, new Intent());
            activity.exit();
        }
    }
}
