/*
 * CameraX analyzer that converts each frame to an upright bitmap and runs an ML Kit scanner set to
 * all barcode formats on it. AnalyzerSuccessListener reads this object's resultPending and
 * listener to decide whether and where to deliver codes. ImageProxyCloseListener closes the frame
 * when the scan task completes, and AnalyzerFailureListener logs errors. A frame whose conversion
 * fails is closed here instead.
 */
package app.scan.analysis;

import app.image.ImageUtils;
import app.scan.callback.ResultCallback;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

public final class BarcodeImageAnalyzer implements ImageAnalysis.Analyzer {
    public ResultCallback listener;
    public final BarcodeScanner scanner;

    /**
     * Starts true so the first frame with codes can be delivered. AnalyzerSuccessListener clears
     * it at that point and sets it back when the format filter rejects every code.
     */
    public volatile boolean resultPending = true;

    public BarcodeImageAnalyzer() {
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                        .build();
        scanner = BarcodeScanning.getClient(options);
    }

    @Override
    public void analyze(ImageProxy proxy) {
        Log.d("xt-log"+BarcodeImageAnalyzer.class.getName(), "analyze");

        Bitmap bitmap = null;
        try {
            int rotation = proxy.getImageInfo().getRotationDegrees();
            bitmap = ImageUtils.toRotatedBitmap(proxy, rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A frame that gives no bitmap is skipped; closing it lets the next one arrive.
        if (bitmap == null) {
            proxy.close();
            return;
        }
        Log.i("======", "bitmap:"+bitmap.getWidth()+","+bitmap.getHeight());
        // Rotation 0 is passed because the frame's rotation degrees were already given to
        // toRotatedBitmap.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        Log.d("xt-log"+BarcodeImageAnalyzer.class.getName(), "bitmap is ready");
        scanner.process(image)
                .addOnSuccessListener(new AnalyzerSuccessListener(this, bitmap))
                .addOnCompleteListener(new ImageProxyCloseListener(proxy))
                .addOnFailureListener(new AnalyzerFailureListener());
    }
}
