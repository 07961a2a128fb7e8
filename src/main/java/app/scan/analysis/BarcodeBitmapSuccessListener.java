/*
 * Reports the barcodes ML Kit found in a still bitmap to the decode task's result callback,
 * together with the bitmap the task scanned. When BarcodeScan.codeFormats is non-empty, only codes
 * of those formats are reported, and nothing is reported if none match. A report sets
 * BarcodeScanManager.scanning to true and then clears BarcodeScanManager.resultPending.
 */
package app.scan.analysis;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.module.BarcodeScan;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeBitmapSuccessListener implements OnSuccessListener {
    public final BarcodeDecodeTask decodeTask;
    public final Bitmap bitmap;

    public BarcodeBitmapSuccessListener(BarcodeDecodeTask task, Bitmap bitmap) {
        this.decodeTask = task;
        this.bitmap = bitmap;
    }

    @Override
    public void onSuccess(Object obj) {
        List<Barcode> barcodes = (List<Barcode>) obj;
        if (barcodes.size()==0) return;
        List<Barcode> codes = new ArrayList<>();
        for (Barcode barcode:barcodes) {
            Log.d("xt-log"+BarcodeBitmapSuccessListener.class.getName(), "barcode-getDisplayValue:"+barcode.getDisplayValue());
            Log.d("xt-log"+BarcodeBitmapSuccessListener.class.getName(), "barcode-getRawValue:"+barcode.getRawValue());
            if (!BarcodeScan.codeFormats.isEmpty() && BarcodeScan.codeFormats.contains(barcode.getFormat())) {
                codes.add(barcode);
            }
        }

        if (!BarcodeScan.codeFormats.isEmpty()) {
            if (codes.isEmpty()) {
                // No code matched, so both static flags are left as they are here, though the
                // completion listener on the same task still clears resultPending.
                return;
            } else {
                // Set before the callback runs, so the callback already sees scanning as true.
                BarcodeScanManager.scanning = true;
                if (decodeTask.listener != null) {
                    decodeTask.listener.onResult(bitmap, codes);
                }
            }
        } else {
            BarcodeScanManager.scanning = true;
            if (decodeTask.listener != null) {
                decodeTask.listener.onResult(bitmap, barcodes);
            }
        }
        codes.clear();
        BarcodeScanManager.resultPending = false;
    }
}
