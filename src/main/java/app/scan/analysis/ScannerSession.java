/*
 * State one scanning session shares with BarcodeSuccessListener: an ML Kit scanner for all barcode
 * formats, the result listener and the scanning flag.
 */
package app.scan.analysis;

import app.scan.callback.ResultCallback;

import android.content.Context;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class ScannerSession {

    public final Context context;
    public final BarcodeScanner scanner;
    public ResultCallback listener;

    /**
     * Starts true; BarcodeSuccessListener clears it on the first delivered result and sets it back
     * when no code matches the wanted formats.
     */
    public volatile boolean scanning = true;

    public ScannerSession(Context context) {
        this.context = context;
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                        .build();
        this.scanner = BarcodeScanning.getClient(options);
    }
}
