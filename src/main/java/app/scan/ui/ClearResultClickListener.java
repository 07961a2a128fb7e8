/*
 * Clear button handler: asks the result point view's listener, cast to ResultHider, to hide the
 * result, then removes every view from the view's container, which happens even when no listener
 * is set.
 */
package app.scan.ui;

import app.dialog.ResultHider;

import android.view.View;

import com.taldavio.barcodescan.view.ScanResultPointView;

public final class ClearResultClickListener implements View.OnClickListener {
    public final ScanResultPointView resultPointView;

    public ClearResultClickListener(ScanResultPointView view) {
        this.resultPointView = view;
    }

    @Override
    public void onClick(View v) {
        ScanListener listener = resultPointView.listener;
        if (listener != null) {
            ((ResultHider) listener).hideResult();
        }
        resultPointView.container.removeAllViews();
    }
}
