/*
 * Completion handler that logs and then clears BarcodeScanManager.resultPending, whether the
 * decode succeeded or failed.
 */
package app.scan.analysis;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class BarcodeCompleteListener implements OnCompleteListener {

    @Override
    public void onComplete(Task task) {
        Log.e("======", "onComplete---:");
        BarcodeScanManager.resultPending = false;
    }
}
