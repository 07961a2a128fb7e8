/*
 * Shows the overlay used when several codes are found. It copies the screen size from the display
 * metrics into the ScanResultPointView, asks the view to draw markers for the filtered codes over
 * the source bitmap, and then makes the view visible.
 */
package app.dialog;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.taldavio.barcodescan.view.ScanResultPointView;

import java.util.ArrayList;

public final class ResultViewUpdater implements Runnable {
    public final ShowResultTask task;
    public final ArrayList<Barcode> list;

    public ResultViewUpdater(ShowResultTask holder, ArrayList<Barcode> list) {
        this.task = holder;
        this.list = list;
    }

    @Override
    public final void run() {
        // Logs the bitmap and preview dimensions at debug level so the two sizes can be compared.
        Log.d("ttttt", "decodeAbleBitmap w:" + task.bitmap.getWidth() + "  h:" + task.bitmap.getHeight());
        Log.d("ttttt", "result_point_view w:" + task.activity.previewView.getWidth() + "  h:" + task.activity.previewView.getHeight());
        DisplayMetrics displayMetrics = task.activity.activity.getResources().getDisplayMetrics();
        int sw = displayMetrics.widthPixels;
        int sh = displayMetrics.heightPixels;
        ScanResultPointView view = task.activity.resultPointView;
        // The screen size is stored on the view before showPoints receives the bitmap and the list
        // of codes.
        view.screenHeight = sh;
        view.screenWidth = sw;


        view.showPoints(task.bitmap, list);
        // The overlay stays visible until ResultHider clears it and sets it to GONE.
        task.activity.resultPointView.setVisibility(View.VISIBLE);


    }
}
