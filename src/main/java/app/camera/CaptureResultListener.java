/*
 * Handles results from the barcode analyzer that CameraController wires up. It plays the beep and
 * vibration that the controller's feedback settings enable, then passes the bitmap and result list
 * to the optional result listener. Unlike the Camera2 forwarder, feedback plays even when no
 * listener is set.
 */
package app.camera;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.util.List;

import app.scan.callback.ResultCallback;
import app.image.BeepPlayer;

public final class CaptureResultListener implements ResultCallback {

        private final CameraController controller; // Reference to CameraController

        public CaptureResultListener(CameraController cameraHelper) {

            this.controller = cameraHelper; // Assign the parent controller
        }

        @Override
        public final void onResult(Bitmap bitmapArg, List resultListArg) {

            // Play beep and vibrate if enabled
            BeepPlayer feedbackObj = controller.feedback;
            synchronized (feedbackObj) {

                if (feedbackObj.beepEnabled) {

                    MediaPlayer playerObj = feedbackObj.player;
                    // A null player only skips the beep; vibration is still checked.
                    if (playerObj != null) {

                        playerObj.start();
                    }
                }
                if (feedbackObj.vibrateOn) {

                    feedbackObj.vibrator.vibrate(200L);
                }
            }

            // Send result to listener if set
            if (controller.resultListener != null) {

                // The listener is read from the controller on each result, so a listener set after
                // construction still receives results.
                controller.resultListener.onResult(bitmapArg, resultListArg);
            }
        }
}
