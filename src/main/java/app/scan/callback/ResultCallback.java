package app.scan.callback;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Receives the frame a scan was made on and the barcodes found in it.
 */
public interface ResultCallback {
    void onResult(Bitmap bitmap, List results);
}
