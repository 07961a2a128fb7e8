/*
 * Runnable that deletes cached images older than two minutes from the app's imgs folder, using the
 * stored activity as the Context.
 */
package app.dialog;

import app.image.ImageUtils;

import com.taldavio.barcodescan.ui.ScanPreviewActivity;

public final class ClearCacheOnResumeTask implements Runnable {
    public final ScanPreviewActivity activity;

    public ClearCacheOnResumeTask(ScanPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ImageUtils.clearOldImages(this.activity);
    }
}
