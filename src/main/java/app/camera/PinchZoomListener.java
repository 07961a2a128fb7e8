/*
 * Turns pinch gestures into CameraX zoom changes. Each scale event multiplies the current zoom
 * ratio by the gesture's scale factor and clamps the product to the camera's supported range.
 * Events that arrive before a camera is bound are consumed without effect.
 */
package app.camera;

import android.view.ScaleGestureDetector;

import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.ZoomState;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private final CameraController controller;

        // ---------- Constructor ----------
        public PinchZoomListener(CameraController controllerObj) {

            this.controller = controllerObj;
        }


        @Override
        public final boolean onScale(ScaleGestureDetector detectorObj)
        {
            float scaleArg = detectorObj.getScaleFactor(); // Get how much the user scaled
            if (controller.camera != null) {

                // Zoom state of the camera
                CameraInfo infoObj = controller.camera.getCameraInfo();
                ZoomState zoomObj = (ZoomState)infoObj.getZoomState().getValue();
                float currentZoom = zoomObj.getZoomRatio();

                // Calculate new zoom
                float newZoom = Math.max(Math.min(currentZoom * scaleArg, zoomObj.getMaxZoomRatio()), zoomObj.getMinZoomRatio());

                // Apply new zoom
                CameraControl controlObj = controller.camera.getCameraControl();
                // For example, with a current ratio of 2.0, a factor of 1.5 and a maximum of 4.0,
                // 3.0 is applied. A factor of 3 would give 6.0, which is clamped to 4.0.
                controlObj.setZoomRatio(newZoom);
            }
            // Returning true marks the event as handled, so the next scale factor is measured from
            // here. Multiplying the current ratio by each factor depends on that.
            return (true);
        }
}
