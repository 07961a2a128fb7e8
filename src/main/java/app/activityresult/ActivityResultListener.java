package app.activityresult;

import android.content.Intent;

/**
 * Receives the scan screen's result: 0 success, 1 error, 2 canceled.
 */
public interface ActivityResultListener {
    void onActivityResult(int resultCode, Intent data);
}
