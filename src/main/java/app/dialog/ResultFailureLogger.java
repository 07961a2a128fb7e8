/*
 * Logs an error-level message with the exception text when a scan on the legacy controller path
 * fails.
 */
package app.dialog;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class ResultFailureLogger implements OnFailureListener {

    @Override
    public final void onFailure(Exception it) {
        Log.e("======", "onFailure---:" + it.toString());
    }
}
