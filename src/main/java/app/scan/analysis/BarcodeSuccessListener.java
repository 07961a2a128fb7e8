/*
 * Reports the barcodes ML Kit found to a ScannerSession's result listener, with a null bitmap. The
 * session's scanning flag gates delivery. When BarcodeScan.codeFormats is non-empty, it limits the
 * reported codes to those formats.
 */
package app.scan.analysis;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.module.BarcodeScan;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeSuccessListener implements OnSuccessListener {
    public final ScannerSession session;

    public BarcodeSuccessListener(ScannerSession session) {
        this.session = session;
    }

    @Override
    public void onSuccess(Object obj) {
        List<Barcode> barcodes = (List<Barcode>) obj;
        if (barcodes.size()==0) return;
        if (!session.scanning) return;
        // Cleared before filtering, so results that finish later return at the check above.
        session.scanning = false;
        List<Barcode> codes = new ArrayList<>();
        for (Barcode barcode:barcodes) {
            Log.d("xt-log"+BarcodeSuccessListener.class.getName(), "barcode-getDisplayValue:"+barcode.getDisplayValue());
            Log.d("xt-log"+BarcodeSuccessListener.class.getName(), "barcode-getRawValue:"+barcode.getRawValue());
            if (!BarcodeScan.codeFormats.isEmpty() && BarcodeScan.codeFormats.contains(barcode.getFormat())) {
                codes.add(barcode);
            }
        }

        if (!BarcodeScan.codeFormats.isEmpty()) {
            if (codes.isEmpty()) {
                // Nothing matched the wanted formats, so scanning is turned back on and later
                // results can be reported.
                session.scanning = true;
                return;
            } else {
                if (session.listener != null) {
                    session.listener.onResult(null, codes);
                }
            }
        } else {
            if (session.listener != null) {
                session.listener.onResult(null, barcodes);
            }
        }
        codes.clear();
    }
}
