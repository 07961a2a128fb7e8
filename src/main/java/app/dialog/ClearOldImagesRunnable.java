/*
 * Runnable that prunes stale cached images through a ShowResultTask's activity; ShowResultTask
 * starts it on a new thread.
 */
package app.dialog;

import app.image.ImageUtils;

public final class ClearOldImagesRunnable implements Runnable {
    public final ShowResultTask holder;

    public ClearOldImagesRunnable(ShowResultTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        ImageUtils.clearOldImages(this.holder.activity);
    }
}
