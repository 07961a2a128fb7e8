// The example host's screen-capture part. Robolectric grants no media projection (the system's
// MediaProjectionManager.getMediaProjection returns null there) and renders nothing into a virtual
// display, so the host plays both: it grants the consent with a projection token of its own (whose
// stop tells the projection's callback, as the system does), and, as the compositor, draws the uni
// activity's screen into the virtual display's surface. EncoderShadows.kt plays the encoder's input.
package host

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import uts.sdk.modules.gzScreenCaptureKit.ScreenCaptureService
import uts.sdk.modules.gzScreenCaptureKit.StartScreenRecordOptionsJSONObject
import uts.sdk.modules.gzScreenCaptureKit.TakeSnapshotOptionsJSONObject
import uts.sdk.modules.gzScreenCaptureKit.art_virtualDisplay
import uts.sdk.modules.gzScreenCaptureKit.startScreenRecordByJs
import uts.sdk.modules.gzScreenCaptureKit.stopScreenRecordByJs
import uts.sdk.modules.gzScreenCaptureKit.takeSnapshotByJs

class ScreenHost(private val activity: Activity) {
    /** The system's side of a granted projection. */
    private val token = object : IMediaProjection.Stub() {
        var callback: IMediaProjectionCallback? = null
        override fun start(callback: IMediaProjectionCallback?) {
            this.callback = callback
        }
        override fun stop() {
            callback?.onStop()
        }
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {
            this.callback = callback
        }
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }

    init {
        activity.setContentView(TextView(activity).apply {
            text = "uni-app page"
            textSize = 40f
            setBackgroundColor(0xFF2E7D32.toInt())
        })
        settle()
    }

    /** Answers a consent request the plug-in made, and starts the service it asked for. */
    fun grantConsent() {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        println("host: the user allows the screen capture")
        val data = Intent(request.intent).putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token.asBinder())
        UTSAndroid.dispatchActivityResult(request.requestCode, Activity.RESULT_OK, data)
        val service = shadowOf(activity.application).nextStartedService ?: return
        Robolectric.buildService(ScreenCaptureService::class.java, service).create().startCommand(0, 1)
    }

    /** The compositor: the uni activity's screen into the virtual display. */
    fun composeFrame() {
        val surface = art_virtualDisplay?.surface ?: return
        val canvas = surface.lockHardwareCanvas()
        activity.window.decorView.draw(canvas)
        surface.unlockCanvasAndPost(canvas)
    }

    /** snapshot <outputPath> */
    fun snapshot(a: List<String>) {
        repeat(2) { round ->
            var done = false
            takeSnapshotByJs(TakeSnapshotOptionsJSONObject().apply { outputPath = a[1] }, printer("takeSnapshot") { done = true })
            grantConsent()
            waitUntil { done }
            if (round == 0) {
                println("host: frames arrive")
                repeat(3) { composeFrame(); waitUntil(200) { false } }
            }
        }
        val file = File(a[1])
        if (file.exists()) {
            val jpeg = BitmapFactory.decodeFile(a[1])
            println("host: ${file.length()} bytes, ${jpeg.width}x${jpeg.height} JPEG, centre pixel #" + Integer.toHexString(jpeg.getPixel(jpeg.width / 2, jpeg.height / 2)))
        }
    }

    /** record <videoPath> [bitRate] [frameRate] [millis] */
    fun record(a: List<String>) {
        // the device's H.264 encoder, as Robolectric offers one
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
        var started = false
        startScreenRecordByJs(StartScreenRecordOptionsJSONObject().apply {
            videoPath = a[1]
            bitRate = a.getOrNull(2)?.toInt()
            frameRate = a.getOrNull(3)?.toInt()
        }, printer("startScreenRecord") { started = true })
        grantConsent()
        waitUntil { started }
        val end = System.currentTimeMillis() + (a.getOrNull(4)?.toLong() ?: 1000)
        while (System.currentTimeMillis() < end) {
            composeFrame()
            waitUntil(100) { false }
        }
        var stopped = false
        stopScreenRecordByJs(printer("stopScreenRecord") { stopped = true })
        waitUntil(10000) { stopped }
        println("host: ${a[1]} " + if (File(a[1]).exists()) "has ${File(a[1]).length()} bytes" else "was not written")
    }
}
