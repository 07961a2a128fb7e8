/*
 * Task failure handler that only logs the exception's text at error level, with no retry or state
 * reset.
 */
package app.scan.analysis;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class AnalyzerFailureListener implements OnFailureListener {

    @Override
    public void onFailure(Exception e) {
        Log.e("======", "onFailure---:"+e.toString());
    }
}
