/*
 * Implements ResultCallback by handing each bitmap and barcode list, together with the stored
 * activity, to ScanPreviewActivity.handleScanResult.
 */
package app.dialog;

import android.graphics.Bitmap;

import app.scan.callback.ResultCallback;

import com.taldavio.barcodescan.ui.ScanPreviewActivity;

import java.util.List;

public final class ResultListenerAdapter implements ResultCallback {
    public final ScanPreviewActivity activity;

    public ResultListenerAdapter(ScanPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(final Bitmap bitmap, final List barcodes) {
        ScanPreviewActivity.handleScanResult(bitmap, this.activity, barcodes);
    }
}
