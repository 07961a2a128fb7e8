/*
 * Runs ML Kit barcode detection on a still bitmap and routes the outcome back to the activity. The
 * scanner comes from whichever camera controller is active. Both branches end in ShowResultTask on
 * the UI thread and differ only in their listener classes.
 */
package app.dialog;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.taldavio.barcodescan.ui.ScanPreviewActivity;

public final class DecodeTask implements Runnable {
    public final ScanPreviewActivity activity;
    public final Bitmap bitmap;

    public DecodeTask(ScanPreviewActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // A rotation of 0 tells the detector to treat the bitmap as already upright.
        final InputImage image = InputImage.fromBitmap(bitmap, 0);
        if (ScanPreviewActivity.isCameraXSupported()) {
            activity.cameraXController.analysisHandler.scanner.process(image)
                    .addOnSuccessListener(new ResultSuccessListener(this))
                    .addOnFailureListener(new DecodeFailureLogger());
        } else {
            activity.legacyController.analysis.scanner.process(image)
                    .addOnSuccessListener(new BarcodeSuccessListener(this))
                    .addOnFailureListener(new ResultFailureLogger());
        }
    }
}
