package app.dialog;

import android.graphics.Bitmap;

import app.scan.callback.ResultCallback;

import java.util.List;

/**
 * The Camera2 controller's first result dispatcher, until the activity sets its own: results that
 * come before that are dropped.
 */
public final class ScanResultCallback implements ResultCallback {
    @Override
    public void onResult(Bitmap bitmap, List results) {
    }
}
