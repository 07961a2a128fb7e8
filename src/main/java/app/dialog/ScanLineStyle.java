/*
 * A dialog click listener that opens the system settings page for the held activity's own app,
 * whichever button was pressed. The package URI built from the activity's package name selects
 * that app.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.taldavio.barcodescan.ui.ScanPreviewActivity;

/**
 * The permission dialog's "sure" button: opens this app's details page in the system settings.
 */
public final class ScanLineStyle implements DialogInterface.OnClickListener {
    public final ScanPreviewActivity activity;

    public ScanLineStyle(ScanPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
