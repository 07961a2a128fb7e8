/*
 * Toggles the torch from the scan menu. It reaches the preview activity through the menu view's
 * listener, cast to HideCallbackAdapter, and reads its flashOn flag. When the flag is on, it calls
 * turnOffFlash. When it is off, it sets the flag, switches the menu icon and text to the on state,
 * and lights the torch through CameraX or the legacy controller.
 */
package app.scan.ui;

import app.dialog.HideCallbackAdapter;

import android.view.View;

import androidx.camera.core.Camera;

import com.taldavio.barcodescan.R;
import com.taldavio.barcodescan.ui.ScanPreviewActivity;
import com.taldavio.barcodescan.view.ScanActionMenuView;

public final class FlashToggleClickListener implements View.OnClickListener {
    public final ScanActionMenuView scanActionMenuView;

    public FlashToggleClickListener(ScanActionMenuView scanActionMenuView) {
        this.scanActionMenuView = scanActionMenuView;
    }

    @Override
    public void onClick(View v) {
        ScanActionListener listener = scanActionMenuView.listener;
        if (listener != null) {
            ScanPreviewActivity activity = ((HideCallbackAdapter) listener).activity;
            // Turning off is handed to turnOffFlash; turning on is done inline below.
            boolean flashOn = activity.flashOn;
            if (flashOn) {
                activity.turnOffFlash();
                return;
            }
            if (!flashOn) {
                // The flag and the menu are updated before the torch call, so they show on even
                // when no CameraX camera is bound.
                activity.flashOn = true;
                ScanActionMenuView menuView = activity.actionMenuView;
                menuView.flashIcon.setImageResource(R.drawable.mn_icon_scan_flash_light_on);
                menuView.flashText.setText(menuView.scanConfig.flashOnText);
                // The CameraX path needs a bound camera. The other path goes through
                // legacyController.
                if (ScanPreviewActivity.isCameraXSupported()) {
                    Camera camera = activity.cameraXController.camera;
                    if (camera != null) {
                        camera.getCameraControl().enableTorch(true);
                    }
                } else {
                    activity.legacyController.openFlashLight();
                }
            }
        }
    }
}
