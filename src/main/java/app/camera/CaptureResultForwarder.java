/*
 * Forwards a scan result to the Camera2Controller's dispatcher after playing the beep and
 * vibration that the feedback settings enable. When no dispatcher is set, nothing happens, not
 * even feedback.
 */
package app.camera;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.util.List;

import app.scan.callback.ResultCallback;
import app.image.BeepPlayer;

public final class CaptureResultForwarder implements ResultCallback {

        private final Camera2Controller controller;

        public CaptureResultForwarder(Camera2Controller controllerObj) {

            controller = controllerObj;
        }

        @Override
        public final void onResult(Bitmap bitmapArg, List resultArg) {

            if (controller.dispatcher != null) {

                // Play beep and vibrate if enabled
                BeepPlayer feedbackObj = controller.feedback;
                // Holds the feedback object's monitor so the flags and player are read under the
                // same lock as any other code synchronized on it.
                synchronized (feedbackObj) {

                    if (feedbackObj.beepEnabled) {

                        MediaPlayer playerObj = feedbackObj.player;
                        if (playerObj != null) {

                            playerObj.start();
                        }
                    }
                    if (feedbackObj.vibrateOn) {

                        // Vibrates for 200 ms. The vibrator must be non-null whenever vibrateOn is
                        // true, or this throws.
                        feedbackObj.vibrator.vibrate(200L);
                    }
                }
                controller.dispatcher.onResult(bitmapArg, resultArg); // Forward result to external handler
            }
        }
}
