/*
 * Task failure handler that writes the exception's text to the error log and nothing else.
 */
package app.scan.analysis;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class LogFailureListener implements OnFailureListener {

    @Override
    public void onFailure(Exception e) {
        Log.e("======", "onFailure---:"+e.toString());
    }
}
