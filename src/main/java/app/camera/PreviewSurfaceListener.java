/*
 * Opens the Camera2Controller's camera as soon as the preview texture's surface becomes available.
 * The size-change, update and destroy callbacks take no action.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

        private final Camera2Controller controller;

        public PreviewSurfaceListener(Camera2Controller controllerObj) {

            controller = controllerObj;
        }

        @Override
        public final void onSurfaceTextureAvailable(@SuppressWarnings("unused") SurfaceTexture surfaceArg,
                                              @SuppressWarnings("unused") int arg1,
                                              @SuppressWarnings("unused") int arg2) {

            // The surface size is ignored; the camera is opened with no reference to width or
            // height.
            controller.openCamera(); // Auto-open when surface is ready
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(@SuppressWarnings("unused") SurfaceTexture texturePbj) {

            // Returning false tells the TextureView not to release the SurfaceTexture itself, so
            // releasing it falls to the code that holds it.
            return (false);
        }

        @Override
        public final void onSurfaceTextureSizeChanged(@SuppressWarnings("unused") SurfaceTexture surface,
                                                @SuppressWarnings("unused") int arg1,
                                                @SuppressWarnings("unused") int arg2) {
        }

        @Override
        public final void onSurfaceTextureUpdated(@SuppressWarnings("unused") SurfaceTexture surface) {
        }
}
