/*
 * Drives the camera component through CameraHost, which mounts it into a Robolectric activity,
 * passes props and string actions such as "takePhoto" or "zoomTo:2", and reports each event as a
 * type plus a JSON detail. Before each test a 640x480 PNG, red on the left half and blue on the
 * right, is written to the cache and its path is stored in the camerax.frame system property. The
 * photo checks read pixels on either side of that split to tell crops, mirroring and watermarks
 * apart. Events collect in order in one list, and helpers pick the newest event of a type or
 * decode the file a capture reports.
 */
package uts.sdk.modules.fsyangCamera

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import host.CameraHost
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraComponentTest {
    private lateinit var activity: Activity
    /**
     * Holds every event in arrival order as (type, parsed detail) and is only emptied where a test
     * clears it, so last() finds the newest event of a type.
     */
    private val events = mutableListOf<Pair<String, UTSJSONObject>>()
    private lateinit var camera: CameraHost

    @Before
    fun frame() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        // 640x480: left half red, right half blue
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        // Blue fills the frame, then the red rectangle covers x 0 to 320, which is exactly the
        // left half of the 640-pixel width.
        Canvas(frame).apply { drawColor(Color.BLUE); drawRect(0f, 0f, 320f, 480f, Paint().apply { color = Color.RED }) }
        val file = File(activity.cacheDir, "frame.png")
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The captures in these tests show this file's red/blue split, so every colour check below
        // depends on it.
        System.setProperty("camerax.frame", file.path)
        // Each event's detail arrives as a JSON string and is parsed here; the !! fails the test
        // on a null parse result.
        camera = CameraHost(activity) { type, detail -> events.add(type to JSON.parseObject(detail)!!) }
    }

    /**
     * Props are given as a JSON string, and grant says whether the camera permission is held at
     * mount.
     */
    private fun mount(props: String = "{}", grant: Boolean = true) = camera.mount(JSON.parseObject(props)!!, grant)

    /**
     * Picks the newest event of the given type, and throws NoSuchElementException if none has
     * arrived, which fails the test.
     */
    private fun last(type: String) = events.last { it.first == type }.second

    private fun photo(vararg actions: String): Bitmap {
        actions.forEach { camera.act(it) }
        return BitmapFactory.decodeFile((last("captured")["path"] as String).removePrefix("file://"))
    }

    /**
     * The thresholds leave slack for JPEG compression, because captured files are .jpg and won't
     * keep pure red or blue.
     */
    private fun isRed(c: Int) = Color.red(c) > 180 && Color.blue(c) < 80
    private fun isBlue(c: Int) = Color.blue(c) > 180 && Color.red(c) < 80
    /**
     * Returns the camera the provider has bound, or null once the component has released it.
     */
    private fun bound() = ProcessCameraProvider.getInstance(activity).get().boundCamera

    @Test
    fun mountGivesReadyOnlyWithTheCameraPermission() {
        // Mounting without the permission must report no_permission instead of ready.
        mount(grant = false)
        assertEquals("no_permission", last("error")["code"])
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // After the grant, startCamera alone reaches ready, and its detail carries the bound
        // camera's zoom, exposure and flash capabilities.
        camera.act("startCamera")
        val ready = last("ready")
        assertEquals(8.0, ready["zoomMax"])
        assertEquals(-12, ready["exposureMin"])
        assertEquals(true, ready["hasFlash"])
    }

    @Test
    fun photoIsCroppedToThePreviewAndKeepsItsTags() {
        mount()
        val bmp = photo("takePhoto")
        val captured = last("captured")
        assertTrue((captured["path"] as String).matches(Regex("file://.*/fsycam_\\d+\\.jpg")))
        assertEquals(bmp.width, captured["width"])
        // The photo must keep the preview's aspect ratio to within 0.01. For example, a 0.75 view
        // ratio would turn the 640x480 frame into about 360x480.
        val viewRatio = camera.view.width.toDouble() / camera.view.height
        assertTrue(abs(bmp.width.toDouble() / bmp.height - viewRatio) < 0.01)
        assertEquals("robolectric", captured["model"])
        // Checked two pixels from the left and three from the right at mid-height, the uncropped
        // photo still shows both halves.
        assertTrue(isRed(bmp.getPixel(2, bmp.height / 2)) && isBlue(bmp.getPixel(bmp.width - 3, bmp.height / 2)))
        // photoWidth scales the photo to that width
        camera.prop("photoWidth", 100)
        assertEquals(100, photo("takePhoto").width)
    }

    @Test
    fun cropFrontMirrorWatermarkAndExifRules() {
        // A normalised crop that keeps the left half leaves red at the photo's right edge.
        mount("""{"crop":{"x":0,"y":0,"w":0.5,"h":1}}""")
        val left = photo("takePhoto")
        assertTrue(isRed(left.getPixel(left.width - 3, left.height / 2)))
        // An out-of-range crop (x 1.5, width 2) must not keep the left-half result: the right edge
        // comes back blue.
        camera.prop("crop", """{"x":1.5,"w":2}""")
        val full = photo("takePhoto")
        assertTrue(isBlue(full.getPixel(full.width - 3, full.height / 2)))
        // An empty string clears the crop. The position change is then followed by refresh before
        // capturing, and the front photo is mirrored, so blue sits at the left edge.
        camera.prop("crop", "")
        camera.prop("position", "front")
        camera.act("refresh")
        val mirrored = photo("takePhoto")
        assertTrue(isBlue(mirrored.getPixel(2, mirrored.height / 2)))
        camera.prop("watermark", """{"on":true,"text":"TEST","time":false,"date":false,"week":false}""")
        val marked = photo("takePhoto")
        // A green pixel from the TEST watermark must appear in the bottom 15% of rows within the
        // left third. For a 480-pixel-high photo, that is rows 408 to 479.
        val textArea = (marked.height * 0.85).toInt() until marked.height
        assertTrue(textArea.any { y -> (0 until marked.width / 3).any { x -> Color.green(marked.getPixel(x, y)) > 200 } })
        camera.prop("saveLocation", true)
        photo("takePhoto")
        assertEquals(true, last("captured")["hasGps"])
        assertEquals(31.2304, last("captured")["lat"])
        camera.prop("saveExif", false)
        photo("takePhoto")
        // Turning saveExif off drops the tags, so the model is empty and hasGps is false even
        // though saveLocation is still true.
        assertEquals("", last("captured")["model"])
        assertEquals(false, last("captured")["hasGps"])
    }

    @Test
    fun silentCaptureTakesThePreviewFrame() {
        mount("""{"silentCapture":true}""")
        val bmp = photo("takePhoto")
        // A silent capture takes the preview's own frame, so its width equals the preview, which
        // is the first child of the component's view.
        assertEquals(camera.view.getChildAt(0).width, bmp.width)
        assertTrue(isRed(bmp.getPixel(2, bmp.height / 2)))
    }

    /** The recorded file's frame count and the first frame's height. */
    private fun record(): Pair<Int, Int> {
        camera.act("startRecord")
        camera.act("stopRecord")
        val bytes = File((last("recordstop")["path"] as String).removePrefix("file://")).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker and the next 0xFF opens the following
        // marker, so each JPEG frame in the file counts once. Stopping at size - 3 keeps bytes[it
        // + 2] in range.
        val count = (0 until bytes.size - 2).count { bytes[it] == 0xFF.toByte() && bytes[it + 1] == 0xD8.toByte() && bytes[it + 2] == 0xFF.toByte() }
        return count to BitmapFactory.decodeByteArray(bytes, 0, bytes.size).height
    }

    @Test
    fun recordStartsAndStopsWithAFile() {
        mount()
        camera.act("startRecord")
        assertTrue(events.any { it.first == "recordstart" })
        camera.act("stopRecord")
        val stop = last("recordstop")
        assertEquals("video", stop["type"])
        // The size in the stop detail must match the file on disk byte for byte.
        assertTrue(File((stop["path"] as String).removePrefix("file://")).length() > 0)
        assertEquals(File((stop["path"] as String).removePrefix("file://")).length(), (stop["size"] as Number).toLong())
        // a recording whose file cannot be written ends in record_fail, not recordstop
        events.clear()
        camera.act("startRecord")
        // Deleting the pictures directory and writing an empty file at its path leaves no
        // directory to save the recording in.
        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { deleteRecursively(); writeText("") }
        camera.act("stopRecord")
        assertEquals("record_fail", last("error")["code"])
        assertFalse(events.any { it.first == "recordstop" })
    }

    @Test
    fun recordingsFollowVideoQualityAndFps() {
        mount("""{"videoQuality":"sd","videoFps":5}""")
        val (frames, height) = record()
        // sd quality gives 480-pixel-high frames. For a start immediately followed by a stop, the
        // frame count only has to fall between 1 and 14.
        assertEquals(480, height)
        assertTrue("$frames frames", frames in 1 until 15)
        // Props can also be set through an action of the form prop:name=value.
        camera.act("prop:videoQuality=uhd")
        assertEquals(2160, record().second)
    }

    @Test
    fun controlsReachTheCameraAndPinchIsClamped() {
        mount()
        // Each control action must show on the bound camera as its zoom ratio, exposure index and
        // torch state.
        camera.act("zoomTo:2")
        camera.act("exposureTo:3")
        camera.act("flashTo:torch")
        val control = bound()!!.cameraControl
        assertEquals(2f, bound()!!.cameraInfo.zoomState.value!!.zoomRatio)
        assertEquals(3, bound()!!.cameraInfo.exposureState.exposureCompensationIndex)
        assertTrue(control.torch)
        // A large pinch is clamped to the maximum zoom, the same 8.0 that ready reports as
        // zoomMax.
        camera.act("pinch:50")
        assertEquals(8.0, last("zoomchange")["zoom"])
        events.clear()
        camera.act("switchCamera")
        // Switching cameras sends a fresh ready, and this camera reports no flash.
        assertEquals(false, last("ready")["hasFlash"])
    }

    @Test
    fun tapFocusesLongPressLocksAndATapUnlocks() {
        mount()
        // A tap focuses without locking, using a focus action that auto-cancels.
        camera.act("tap:100,100")
        assertEquals(false, last("focus")["locked"])
        assertTrue(bound()!!.cameraControl.focusAction!!.isAutoCancelEnabled)
        val box = (0 until camera.view.childCount).map { camera.view.getChildAt(it) }.first { it is FocusBoxOverlayView }
        // A long press locks focus: the action no longer auto-cancels and the box stays visible.
        camera.act("longpress:50,60")
        assertEquals(true, last("focus")["locked"])
        assertFalse(bound()!!.cameraControl.focusAction!!.isAutoCancelEnabled)
        assertEquals(View.VISIBLE, box.visibility)
        // A tap while focus is locked unlocks instead of focusing again, so the box hides and no
        // focus action remains.
        camera.act("tap:10,10")
        assertEquals(true, last("focus")["hide"])
        assertNull(bound()!!.cameraControl.focusAction)
        assertEquals(View.GONE, box.visibility)
    }

    @Test
    fun overlaysFollowTheirProps() {
        mount("""{"grid":true,"crop":{"w":0.5},"watermark":{"on":true}}""")
        // Returns the visibility of the first child of the component view that is an instance of
        // the given class.
        val overlay = { type: Class<*> -> (0 until camera.view.childCount).map { camera.view.getChildAt(it) }.first { type.isInstance(it) }.visibility }
        assertEquals(View.VISIBLE, overlay(GridOverlayView::class.java))
        assertEquals(View.VISIBLE, overlay(CropBoxOverlayView::class.java))
        assertEquals(View.VISIBLE, overlay(WatermarkOverlayView::class.java))
        camera.prop("grid", false)
        // cropBox false hides the crop box even though crop is still set, and an empty watermark
        // prop hides the watermark.
        camera.prop("cropBox", false)
        camera.prop("watermark", "")
        assertEquals(View.GONE, overlay(GridOverlayView::class.java))
        assertEquals(View.GONE, overlay(CropBoxOverlayView::class.java))
        assertEquals(View.GONE, overlay(WatermarkOverlayView::class.java))
    }

    @Test
    fun stopStartRefreshAndUnmountReleaseAndRebind() {
        mount("""{"watermark":{"on":true}}""")
        camera.act("stopCamera")
        // stopCamera unbinds the camera, and startCamera binds it again and emits ready.
        assertNull(bound())
        events.clear()
        camera.act("startCamera")
        assertTrue(events.any { it.first == "ready" })
        events.clear()
        camera.act("refresh")
        assertTrue(events.any { it.first == "ready" })
        camera.act("unmount")
        assertNull(bound())
        events.clear()
        // After unmount, a takePhoto emits no event at all.
        camera.act("takePhoto")
        assertTrue(events.isEmpty())
        // nothing keeps running after unmount, the watermark's one-second redraw included
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of idling would run any repeating redraw, so a zero next-task time means
        // nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
