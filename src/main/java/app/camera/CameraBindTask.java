/*
 * Binds the back camera's preview and frame analysis to the controller's lifecycle owner once the
 * camera provider future resolves, and stores the bound camera on the controller. Each run waits
 * on the future, builds new use cases, clears earlier bindings if a camera is already bound, and
 * then binds again. If any step throws, the catch ends the run and controller.camera keeps its
 * previous value.
 */
package app.camera;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.util.concurrent.Executors;

public final class CameraBindTask implements Runnable {

        private final CameraController controller;

        // ---------- Constructor ----------
        public CameraBindTask(CameraController controllerObj) {

            this.controller = controllerObj;
        }


        @Override
        public final void run() {

            try {

                // Waits until the provider future completes. A failed or cancelled future throws
                // here, and the catch below ends the run.
                ProcessCameraProvider providerObj = (ProcessCameraProvider)controller.unbindCamera.get();
                Preview previewObj = new Preview.Builder().build();
                previewObj.setSurfaceProvider(controller.previewView.getSurfaceProvider());

                CameraSelector selectorObj = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

                // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy,
                // so each analysis sees the newest frame rather than a backlog.
                ImageAnalysis analysisObj = new ImageAnalysis.Builder()
                        .setTargetResolution(ResolutionHelper.getTargetResolution(controller.appContext))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                analysisObj.setAnalyzer(Executors.newSingleThreadExecutor(), controller.analysisHandler);

                // A non-null camera means an earlier bind succeeded, so its use cases are unbound
                // before binding again.
                if (controller.camera != null) {

                    ProcessCameraProvider providerObjx = (ProcessCameraProvider)controller.unbindCamera.get();
                    providerObjx.unbindAll();
                }

                // The zoom and focus listeners act on the camera stored here.
                controller.camera = providerObj.bindToLifecycle(controller.lifecycleOwner, selectorObj, analysisObj, previewObj);
            }
            catch(Exception exObj) {

                // Binding failures are ignored
            }
        }
}
