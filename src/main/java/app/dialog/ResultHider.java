/*
 * Closes the multiple-result overlay and lets the live camera scan deliver results again.
 */
package app.dialog;

import android.view.View;

import app.scan.ui.ScanListener;

import com.taldavio.barcodescan.ui.ScanPreviewActivity;

public final class ResultHider implements ScanListener {
    public final ScanPreviewActivity activity;

    public ResultHider(ScanPreviewActivity activity) {
        this.activity = activity;
    }

    public final void hideResult() {
        // Sets the active controller's flag so that a later frame's result is taken again, the
        // same reset ShowResultTask does when no code is found.
        if (ScanPreviewActivity.isCameraXSupported()) {
            this.activity.cameraXController.analysisHandler.resultPending = true;
        } else {
            this.activity.legacyController.analysis.scanning = true;
        }
        // Markers are removed before the view is hidden, so no old ones remain the next time it is
        // shown.
        this.activity.resultPointView.container.removeAllViews();
        this.activity.resultPointView.setVisibility(View.GONE);
    }
}
