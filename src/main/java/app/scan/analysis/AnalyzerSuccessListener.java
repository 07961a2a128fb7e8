/*
 * Hands the barcodes ML Kit found in one camera frame, together with that frame's bitmap, to the
 * analyzer's result callback. The analyzer's resultPending flag gates delivery. When
 * BarcodeScan.codeFormats is non-empty, it limits which formats are reported.
 */
package app.scan.analysis;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.module.BarcodeScan;

import java.util.ArrayList;
import java.util.List;

public final class AnalyzerSuccessListener implements OnSuccessListener {
    public final BarcodeImageAnalyzer analyzer;
    public final Bitmap bitmap;

    public AnalyzerSuccessListener(BarcodeImageAnalyzer analyzer, Bitmap bitmap) {
        this.analyzer = analyzer;
        this.bitmap = bitmap;
    }

    @Override
    public void onSuccess(Object obj) {
        List<Barcode> barcodes = (List<Barcode>) obj;
        if (barcodes.size()==0) return;
        if (!analyzer.resultPending) return;
        // The flag is cleared before filtering, so frames that finish later return at the check
        // above even while this frame is still being filtered.
        analyzer.resultPending = false;
        List<Barcode> codes = new ArrayList<>();
        for (Barcode barcode:barcodes) {
            Log.d("xt-log"+AnalyzerSuccessListener.class.getName(), "barcode-getDisplayValue:"+barcode.getDisplayValue());
            Log.d("xt-log"+AnalyzerSuccessListener.class.getName(), "barcode-getRawValue:"+barcode.getRawValue());
            if (!BarcodeScan.codeFormats.isEmpty() && BarcodeScan.codeFormats.contains(barcode.getFormat())) {
                codes.add(barcode);
            }
        }

        if (!BarcodeScan.codeFormats.isEmpty()) {
            if (codes.isEmpty()) {
                // No code matched the wanted formats, so the flag is restored and a later frame
                // can deliver.
                analyzer.resultPending = true;
                return;
            } else {
                if (analyzer.listener != null) {
                    analyzer.listener.onResult(bitmap, codes);
                }
            }
        } else {
            if (analyzer.listener != null) {
                analyzer.listener.onResult(bitmap, barcodes);
            }
        }
        codes.clear();
    }
}
