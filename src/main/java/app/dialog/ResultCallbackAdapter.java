/*
 * Adapts the ResultCallback interface to the activity's static handleScanResult. It forwards the
 * decodable bitmap and the raw result list together with the activity it was built with.
 */
package app.dialog;

import android.graphics.Bitmap;

import app.scan.callback.ResultCallback;

import com.taldavio.barcodescan.ui.ScanPreviewActivity;

import java.util.List;

public final class ResultCallbackAdapter implements ResultCallback {
    public final ScanPreviewActivity activity;

    public ResultCallbackAdapter(ScanPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(final Bitmap decodeAbleBitmap, final List result) {
        ScanPreviewActivity.handleScanResult(decodeAbleBitmap, this.activity, result);
    }
}
