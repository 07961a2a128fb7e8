/*
 * Implements ScanActionListener and holds only a reference to the preview activity, which is set
 * once in the constructor.
 */
package app.dialog;

import app.scan.ui.ScanActionListener;

import com.taldavio.barcodescan.ui.ScanPreviewActivity;

public final class HideCallbackAdapter implements ScanActionListener {
    public final ScanPreviewActivity activity;

    public HideCallbackAdapter(ScanPreviewActivity activity) {
        this.activity = activity;
    }
}
