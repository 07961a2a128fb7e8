package launcher;

import android.app.Activity;
import android.content.Intent;

import app.activityresult.ActivityResultListener;
import app.activityresult.ScanResultRelayActivity;
import app.scan.config.ScanParams;

/**
 * Opens the scan screen from any activity; ScanResultRelayActivity catches its result and hands it
 * to the listener.
 */
public final class ScanLauncher {
    private ScanLauncher() {
    }

    public static void startScan(Activity activity, ScanParams config, ActivityResultListener listener) {
        Intent intent = new Intent(activity, ScanResultRelayActivity.class);
        intent.putExtra("INTENT_KEY_CONFIG_MODEL", config);
        intent.putExtra(ScanResultRelayActivity.KEY_LISTENER, ScanResultRelayActivity.register(listener));
        activity.startActivity(intent);
    }
}
