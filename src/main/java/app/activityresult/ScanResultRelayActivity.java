/*
 * A caller registers a listener and gets an int key back; the key arrives in this activity's
 * Intent under KEY_LISTENER, and when the scan screen returns, this activity removes that key's
 * listener, calls it only for its own request code, and finishes either way.
 */
package app.activityresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldavio.barcodescan.R;
import com.taldavio.barcodescan.ui.ScanPreviewActivity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An invisible screen that starts the scan screen for a result and relays that result to the
 * listener ScanLauncher registered, since the activity that asked is not ours.
 */
public final class ScanResultRelayActivity extends Activity {
    public static final String KEY_LISTENER = "INTENT_KEY_RESULT_LISTENER";
    private static final int REQUEST_SCAN = 1;
    private static final ConcurrentHashMap<Integer, ActivityResultListener> LISTENERS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    public static int register(ActivityResultListener listener) {
        // Keys start at 1, so 0 never finds a listener. 0 is also the default read back when the
        // Intent carries no key.
        int key = NEXT_KEY.incrementAndGet();
        LISTENERS.put(key, listener);
        return key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts the scan screen; an instance recreated with saved state
        // waits for the result already pending.
        if (savedInstanceState == null) {
            Intent scan = new Intent(this, ScanPreviewActivity.class);
            scan.putExtra("INTENT_KEY_CONFIG_MODEL", getIntent().getSerializableExtra("INTENT_KEY_CONFIG_MODEL"));
            startActivityForResult(scan, REQUEST_SCAN);
            overridePendingTransition(R.anim.mn_scan_activity_bottom_in, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener is removed before the request check, so each listener runs at most once and
        // none stays in the static map.
        ActivityResultListener listener = LISTENERS.remove(getIntent().getIntExtra(KEY_LISTENER, 0));
        if (requestCode == REQUEST_SCAN && listener != null) {
            listener.onActivityResult(resultCode, data);
        }
        finish();
    }
}
