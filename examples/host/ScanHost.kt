// The example host's barcode part: the uni activity calls scanBarCodeByJs; the host starts the
// screens the plug-in asked for (the result relay, then the scan screen), shows <image> through
// the stand-in camera (on the Camera2 path, through the camera device it plays), plays the user's
// taps and answers, and hands each screen's result back the way Android does.
package host

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import app.activityresult.ScanResultRelayActivity
import app.camera.Camera2Controller
import com.taldavio.barcodescan.R
import com.taldavio.barcodescan.ui.ScanPreviewActivity
import io.dcloud.uts.UTSCallback
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import uts.sdk.modules.xtBarcodeScan.ScanOptionsJSONObject
import uts.sdk.modules.xtBarcodeScan.getBase64FromFilePathByJs
import uts.sdk.modules.xtBarcodeScan.scanBarCodeByJs

class ScanHost(private val activity: Activity) {
    lateinit var relay: ScanResultRelayActivity
    lateinit var screen: ScanPreviewActivity

    /** Calls scanBarCodeByJs and opens the screens; the camera shows [frame] (grey when null). */
    fun open(params: String, complete: UTSCallback, frame: String?, grant: Boolean = true) {
        // Robolectric's native runtime fills its JNI class cache on first use; doing that here, on
        // the main thread, keeps the camera and scanner threads from racing to do it.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        if (frame != null) System.setProperty("camerax.frame", frame) else System.clearProperty("camerax.frame")
        val app = shadowOf(activity.application)
        if (grant) app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES) else app.denyPermissions(Manifest.permission.CAMERA)
        scanBarCodeByJs(ScanOptionsJSONObject().apply {
            this.params = params
            this.complete = complete
        })
        settle()
        relay = Robolectric.buildActivity(ScanResultRelayActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        screen = Robolectric.buildActivity(ScanPreviewActivity::class.java, shadowOf(relay).nextStartedActivityForResult.intent).setup().get()
        if (camera2) showCamera2()
    }

    /** The Camera2 path (a model listed in cameraDevice) posts on Robolectric's clock: the host's waits let it run. */
    private val camera2 get() = !ScanPreviewActivity.isCameraXSupported()

    /**
     * The device for the Camera2 path: a back camera, and the TextureView's surface made available
     * as the system does once the view is laid out; TextureFrameShadow shows the frame in it.
     */
    private fun showCamera2() {
        val manager = activity.getSystemService(CameraManager::class.java)!!
        if (manager.cameraIdList.isEmpty()) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(manager).addCamera("0", characteristics)
        }
        val view = screen.textureView
        val texture = SurfaceTexture(false)
        view.setSurfaceTexture(texture)
        view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        waitUntil(3000, camera2) { legacy("session") != null }
    }

    private fun legacy(field: String) = Camera2Controller::class.java.getDeclaredField(field).apply { isAccessible = true }.get(screen.legacyController)

    /** Once the scan screen finished, its result goes back to the relay, as Android does. */
    fun deliverResultWhenDone(millis: Long = 15000) {
        waitUntil(millis, camera2) { screen.isFinishing }
        if (screen.isFinishing) {
            val result = shadowOf(screen)
            shadowOf(relay).receiveResult(Intent(relay, ScanPreviewActivity::class.java), result.resultCode, result.resultIntent)
            settle()
        }
    }

    fun overlayShown() = screen.resultPointView.visibility == View.VISIBLE

    fun pick(n: Int) = screen.resultPointView.container.getChildAt(n - 1).performClick()

    fun tap(id: Int) = screen.requireViewById<View>(id).performClick()

    fun flashState() = "text=" + screen.requireViewById<TextView>(R.id.tv_scan_light).text +
        " icon=" + (if (shadowOf(screen.actionMenuView.flashIcon.drawable).createdFromResId == R.drawable.mn_icon_scan_flash_light_on) "on" else "off") +
        " torch=" + if (camera2) (legacy("request") as CaptureRequest.Builder).get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
        else ProcessCameraProvider.getInstance(activity).get().boundCamera?.cameraControl?.torch

    /** The user refuses the camera: the screen's dialog, then its "sure" button. */
    fun refuse(): String {
        screen.onRequestPermissionsResult(10011, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val text = "dialog \"" + shadowOf(dialog).message + "\" [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text + "] [" +
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).text + "]"
        shadowOf(screen).clearNextStartedActivities()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        return text + "; sure starts " + shadowOf(screen).nextStartedActivity
    }

    /** The user picks [image] in the album. */
    fun pickFromAlbum(image: String) {
        tap(R.id.btn_photo)
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(image))))
    }

    /** scan <image> [params-json] [--pick N] [--close] [--back] [--flash] [--deny] */
    fun scan(a: List<String>, album: Boolean = false) {
        val params = a.drop(2).firstOrNull { it.startsWith("{") } ?: "{}"
        val flag = { name: String -> a.indexOf(name).takeIf { it >= 0 } }
        var done = false
        open(params, printer("complete") { done = true }, if (album) null else a[1], grant = flag("--deny") == null)
        if (flag("--deny") != null) {
            println("host: " + refuse())
            return
        }
        if (flag("--flash") != null) {
            tap(R.id.btn_scan_light)
            println("host: flash " + flashState())
        }
        if (album) {
            pickFromAlbum(a[1])
            waitUntil(3000, camera2) { screen.isFinishing }
            ShadowToast.getTextOfLatestToast()?.let { println("host: toast \"$it\"") }
        }
        waitUntil(if (album) 0 else if (flag("--close") != null) 3000 else 30000, camera2) { screen.isFinishing || overlayShown() }
        if (overlayShown()) {
            println("host: overlay shows ${screen.resultPointView.container.childCount} markers")
            flag("--pick")?.let { pick(a[it + 1].toInt()) }
        }
        // A user presses only what the screen still shows: once it has finished, its result goes back.
        if (flag("--back") != null && !screen.isFinishing) {
            val overlay = overlayShown()
            screen.onBackPressed()
            if (overlay) println("host: Back closed the overlay: overlay " + (if (overlayShown()) "shows" else "hidden") + ", screen " + (if (screen.isFinishing) "closed" else "open"))
        }
        if (flag("--close") != null && !screen.isFinishing) tap(R.id.btn_close)
        deliverResultWhenDone(if (flag("--back") != null || flag("--close") != null || flag("--pick") != null) 5000 else 10000)
        if (!done) println("host: no result; the scan screen stays open")
    }

    /** base64 <uri-or-path> */
    fun base64(a: List<String>) {
        var done = false
        val uri = if (a[1].contains("://")) a[1] else Uri.fromFile(File(a[1])).toString()
        getBase64FromFilePathByJs(ScanOptionsJSONObject().apply {
            params = uri
            complete = printer("complete") { done = true }
        })
        waitUntil { done }
    }
}
