package app.camera;

import android.content.Context;
import android.view.ScaleGestureDetector;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import app.scan.callback.ResultCallback;
import app.image.BeepPlayer;
import app.scan.analysis.BarcodeImageAnalyzer;
import app.scan.config.ScanParams;

/**
 * Holds the CameraX state shared by the touch, zoom, result and bind helpers, which read and write
 * these public fields directly.
 */
public final class CameraController {

    public PreviewView previewView;
    public LifecycleOwner lifecycleOwner;
    /**
     * Future that yields the ProcessCameraProvider. get() blocks until it completes.
     */
    public ListenableFuture unbindCamera;
    public Camera camera;

    public final Context appContext;
    public final BeepPlayer feedback; // Feedback player
    public final BarcodeImageAnalyzer analysisHandler; // Image analyzer for barcode detection

    public ResultCallback resultListener; // Optional result listener
    public ScanParams focusHelper; // Optional scan options (pinch zoom toggle)

    /**
     * Written by PreviewTouchListener on each single-pointer gesture.
     */
    public float touchX, touchY; // For tap-to-focus gesture
    public long touchStartTime; // Time of the last touch down, for tap detection
    public boolean tapCandidate; // For tap-to-focus gesture

    // ---------- Constructor ----------
    public CameraController(Context contextArg, PreviewView previewArg) {

        this.appContext = contextArg;
        this.previewView = previewArg; // The preview view for camera feed
        // The context must also be a LifecycleOwner, or this cast throws ClassCastException and
        // construction fails.
        this.lifecycleOwner = (LifecycleOwner)contextArg; // Get lifecycle owner from context

        // Initialize feedback player (beep/vibrate)
        feedback = new BeepPlayer(contextArg); // Create feedback player with context

        // Initialize barcode analyzer
        analysisHandler = new BarcodeImageAnalyzer(); // Create the analyzer instance
        analysisHandler.resultPending = true;
        analysisHandler.listener = new CaptureResultListener(this); // Set result listener

        // The pinch detector gets touch events only while focusHelper enables scale gestures.
        ScaleGestureDetector pinchDetector = new ScaleGestureDetector(contextArg, new PinchZoomListener(this)); // Create gesture

        // Add touch listener to preview
        previewView.setOnTouchListener(new PreviewTouchListener(this, pinchDetector)); // Add gesture detector to preview
    }


    // ---------- Cleanup resources ----------
    public final void release() {

        // Any Exception from waiting on the provider or from unbinding is swallowed, so release
        // does not throw one.
        try {

            previewView = null; // Clear preview view reference
            lifecycleOwner = null; // Clear lifecycle owner reference

            // Unbind all use cases if the camera provider was requested
            if (unbindCamera != null) {

                // Unbind all use cases
                ProcessCameraProvider providerObj = (ProcessCameraProvider)unbindCamera.get();
                // This unbinds every use case bound through the provider, not only the ones this
                // controller bound.
                providerObj.unbindAll(); // unbind the camera
            }
        }
        catch (Exception loggerObj) {

            // Do nothing
        }
    }

}
