/*
 * Decodes barcodes from a still bitmap: it writes the bitmap to a temp file, reads it back through
 * decodeSampledBitmap and gives that image to the ML Kit scanner. Codes reach the listener through
 * BarcodeBitmapSuccessListener, while the completion and failure listeners clear
 * BarcodeScanManager.resultPending.
 */
package app.scan.analysis;

import app.image.ImageUtils;
import app.scan.callback.ResultCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;

public final class BarcodeDecodeTask implements Runnable {
    public final Context context;
    public final Bitmap bitmap;
    public final BarcodeScanner scanner;
    public final ResultCallback listener;

    public BarcodeDecodeTask(Context context, Bitmap bitmap, BarcodeScanner scanner, ResultCallback listener) {
        this.context = context;
        this.bitmap = bitmap;
        this.scanner = scanner;
        this.listener = listener;
    }

    @Override
    public void run() {
        Uri path = ImageUtils.saveBitmapToTempFile(context, bitmap);
        Log.d("xt-log"+BarcodeDecodeTask.class.getName(), "bitmap is ready");
        // This local shadows the field, so the re-read bitmap, not the one passed in, is scanned
        // and reported with the codes.
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(context, path);
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        scanner.process(image)
                .addOnSuccessListener(new BarcodeBitmapSuccessListener(this, bitmap))
                .addOnCompleteListener(new BarcodeCompleteListener())
                .addOnFailureListener(new BarcodeFailureListener());
    }
}
