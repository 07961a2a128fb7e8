/*
 * Failure handler for the still-image decode: clears BarcodeScanManager.resultPending, then logs
 * the exception's text.
 */
package app.scan.analysis;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class BarcodeFailureListener implements OnFailureListener {

    @Override
    public void onFailure(Exception e) {
        BarcodeScanManager.resultPending = false;
        Log.e("======", "onFailure---:"+e.toString());
    }
}
