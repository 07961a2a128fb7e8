package app.camera;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;

/**
 * Detects tap-to-focus from single-pointer events. It passes all events to the pinch detector only
 * when scale gestures are enabled.
 */
public final class PreviewTouchListener implements View.OnTouchListener {

        private final CameraController controller;
        private final ScaleGestureDetector detector;

        // ---------- Constructor ----------
        public PreviewTouchListener(CameraController controllerObj,
                                    ScaleGestureDetector detectorArg) {

            this.controller = controllerObj;
            this.detector = detectorArg;
        }


        @Override
        public final boolean onTouch(@SuppressWarnings("unused") View v, MotionEvent eventArg) {

            // Handle tap for focus (single pointer only)
            if (eventArg.getPointerCount() == 1) {

                // With a single pointer, the raw action carries no pointer index bits.
                int actionArg = eventArg.getAction();
                if (actionArg == MotionEvent.ACTION_DOWN) {

                    controller.tapCandidate = true;
                    controller.touchX = eventArg.getX();
                    controller.touchY = eventArg.getY();
                    controller.touchStartTime = System.currentTimeMillis();
                }
                else if (actionArg == MotionEvent.ACTION_UP) {

                    // Focus only on a short tap that stayed near its start point
                    if (controller.tapCandidate && controller.touchStartTime + 150L > System.currentTimeMillis()) {

                        // A tap must end less than 150 ms after the down and must never have moved
                        // 20 px or more from it.
                        float xArg = eventArg.getX();
                        float yArg = eventArg.getY();
                        // Before the camera is bound, taps are ignored.
                        if (controller.camera != null) {

                            // Event coordinates are relative to the view, which matches the
                            // preview's metering point factory.
                            MeteringPoint pointObj = controller.previewView.getMeteringPointFactory().createPoint(xArg, yArg);
                            controller.camera.getCameraControl()
                                    .startFocusAndMetering(new FocusMeteringAction.Builder(pointObj).build());
                        }
                    }
                }
                else if (actionArg == MotionEvent.ACTION_MOVE) {

                    float deltaX = controller.touchX - eventArg.getX();
                    float deltaY = controller.touchY - eventArg.getY();
                    // Every move is checked against the down point, so drifting away and back
                    // within 20 px restores the tap. For example, a move of 12 and 16 is exactly
                    // 20, which is not a tap.
                    controller.tapCandidate = ((float)Math.sqrt(deltaY * deltaY + deltaX * deltaX) < 20.0F);
                }
            }

            // The detector's result becomes the return value. Otherwise the event is consumed, so
            // the up of a tap still arrives.
            boolean isScaleActive = (controller.focusHelper != null && controller.focusHelper.scaleGestureEnabled); // Check if scale gesture detection is enabled

            if (isScaleActive == true) {

                return (detector.onTouchEvent(eventArg)); // Process scale gesture if enabled
            }
            else {

                return true; // No pinch when scale is disabled; taps are still handled above
            }
        }
}
