/*
 * Runs a Camera2 preview into the TextureView and a periodic scan of it. Opening the camera leads,
 * through callbacks on a private handler thread, to a preview session. Once that session is
 * configured, it repeats the preview request and starts a loop that reads the view's bitmap and
 * decodes it on a new thread. The torch flag is folded into each repeated request. close sets the
 * flag that ends the loop, then releases the session, the device and the thread.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import app.image.BeepPlayer;
import app.scan.analysis.BarcodeDecodeTask;
import app.scan.analysis.ScannerSession;
import app.scan.callback.ResultCallback;

import java.util.Collections;

/**
 * The Camera2 path for models CameraX does not serve: the back camera previews into the
 * TextureView, and while the session is scanning, the preview frame goes to the scanner every
 * half second. A frame with codes pauses scanning until the screen resumes it.
 */
public final class Camera2Controller {
    private static final String TAG = "Camera2Controller";

    public final Context context;
    public final TextureView textureView;
    public final BeepPlayer feedback;
    /**
     * dispatcher is the one non-final field, so the screen can replace the first dispatcher after
     * construction.
     */
    public ResultCallback dispatcher;
    public final ScannerSession analysis;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private boolean torch;
    /**
     * Volatile because it is read in posted UI tasks and on the camera thread, which need not be
     * the thread that calls close.
     */
    private volatile boolean closed;

    public Camera2Controller(Context context, TextureView textureView, ResultCallback dispatcher) {
        this.context = context;
        this.textureView = textureView;
        this.dispatcher = dispatcher;
        feedback = new BeepPlayer(context);
        analysis = new ScannerSession(context);
    }

    /** Opens the camera now, or once the TextureView's surface is ready. */
    public void start2() {
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new PreviewSurfaceListener(this));
        }
    }

    public void openCamera() {
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            String cameraId = null;
            // The first camera listed is taken, and any back-facing one replaces it, so the last
            // back-facing camera wins. For a front camera 1 then a back camera 2, camera 2 is
            // opened; with no back camera, the first one stays.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
            if (cameraId == null) {
                Log.e(TAG, "no camera");
                return;
            }
            // The device callbacks, the session callbacks and the decode timer all run on this
            // thread's handler.
            cameraThread = new HandlerThread(TAG);
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                }
            }, cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera", e);
        }
    }

    private void startPreview() {
        try {
            // The only output is a Surface over the view's texture, so the preview request and the
            // session both target just the view.
            Surface surface = new Surface(textureView.getSurfaceTexture());
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            device.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    // The session is stored before repeatPreview runs, so its null check passes
                    // and a torch change made earlier is applied now.
                    session = captureSession;
                    repeatPreview();
                    scheduleDecode();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Log.e(TAG, "preview session failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    private void repeatPreview() {
        // Before the session is configured, or after close, the torch flag is only stored; the
        // next call rebuilds the request with it.
        if (session == null || closed) return;
        try {
            request.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(request.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "repeatPreview", e);
        }
    }

    private void scheduleDecode() {
        // The 500 ms delay runs on the camera thread, but reading the frame is posted to the view,
        // so getBitmap runs on the UI thread.
        cameraHandler.postDelayed(() -> textureView.post(() -> {
            if (closed) return;
            // While scanning is off, no bitmap is taken and the loop just waits another 500 ms.
            Bitmap frame = analysis.scanning ? textureView.getBitmap() : null;
            if (frame != null) {
                new Thread(new BarcodeDecodeTask(context, frame, analysis.scanner, (bitmap, results) -> {
                    // A decode still in flight when another delivered finds scanning off.
                    if (!analysis.scanning) return;
                    analysis.scanning = false;
                    if (analysis.listener != null) {
                        analysis.listener.onResult(bitmap, results);
                    }
                })).start();
            }
            // The loop reschedules after every tick except a closed one, so close ends the chain;
            // quitting the camera thread also drops a pending delay.
            scheduleDecode();
        }), 500);
    }

    public void openFlashLight() {
        torch = true;
        repeatPreview();
    }

    public void updatePreviewTorchOff() {
        torch = false;
        repeatPreview();
    }

    /** Called on exit and again on destroy: the second call finds nothing left to close. */
    public void close() {
        closed = true;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
        }
        feedback.close();
    }
}
