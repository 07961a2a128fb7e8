/*
 * Takes the barcode list from a successful ML Kit scan that DecodeTask started on the legacy
 * controller path. It passes that list, with the task's activity and bitmap, to ShowResultTask on
 * the UI thread.
 */
package app.dialog;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.ui.ScanPreviewActivity;

import java.util.List;

public final class BarcodeSuccessListener implements OnSuccessListener<List<Barcode>> {
    public final DecodeTask holder;

    public BarcodeSuccessListener(DecodeTask holder) {
        this.holder = holder;
    }

    @Override
    public final void onSuccess(List<Barcode> it) {
        ScanPreviewActivity activity = this.holder.activity;
        Bitmap bitmap = this.holder.bitmap;
        // ShowResultTask changes views and shows toasts, so it is posted to the activity's UI
        // thread.
        activity.runOnUiThread(new ShowResultTask(bitmap, activity, it));
    }
}
