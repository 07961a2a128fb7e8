package app.camera;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

/**
 * The analysis resolution: the screen's size in the camera's landscape orientation.
 */
public final class ResolutionHelper {
    private ResolutionHelper() {
    }

    public static Size getTargetResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Size(Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
