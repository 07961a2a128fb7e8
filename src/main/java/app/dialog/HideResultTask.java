/*
 * Runnable that deletes cached image files older than two minutes, taking its Context from a
 * ResultHider's activity.
 */
package app.dialog;

import app.image.ImageUtils;

public final class HideResultTask implements Runnable {
    public final ResultHider hider;

    public HideResultTask(ResultHider hider) {
        this.hider = hider;
    }

    @Override
    public final void run() {
        ImageUtils.clearOldImages(hider.activity);
    }
}
