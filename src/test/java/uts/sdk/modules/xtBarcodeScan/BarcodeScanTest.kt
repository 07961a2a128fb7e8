/*
 * Drives the barcode scan module under Robolectric with native graphics and the YUV-to-JPEG and
 * texture-frame shadows. Each test builds a host activity and draws the codes it needs into a PNG.
 * It then opens the scan through ScanHost with a JSON options string and reads the JSON that the
 * scan hands to a Calls collector. The cases cover single and several codes, the format filter,
 * the Camera2 path set by naming the device model, album images, cancel and back, the torch, a
 * refused permission, tap-to-focus, option defaults and Base64 reading of files and content URIs.
 * Tests that name the model clear BarcodeScan.MODELS in finally, so the model stays out of later
 * tests.
 */
package uts.sdk.modules.xtBarcodeScan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.util.Base64
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.PlaneProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import app.scan.analysis.BarcodeImageAnalyzer
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.taldavio.barcodescan.R
import com.taldavio.barcodescan.module.BarcodeScan
import com.taldavio.barcodescan.ui.ScanPreviewActivity
import host.ScanHost
import host.TextureFrameShadow
import host.YuvJpegShadow
import host.waitUntil
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testutil.Calls
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [YuvJpegShadow::class, TextureFrameShadow::class])
class BarcodeScanTest {
    private lateinit var activity: Activity
    private lateinit var scan: ScanHost
    /**
     * Collects each completion call of a scan; result() expects exactly one, so a test that reads
     * a second result clears it first.
     */
    private val complete = Calls()

    @Before
    fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        scan = ScanHost(activity)
    }

    /** A white image with the given codes side by side. */
    private fun image(vararg codes: Pair<String, BarcodeFormat>): String {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Each code is requested 260 wide, 260 high for a QR code and 130 for others, and is
        // shifted 320 px right per index: two codes sit at x=30 and x=350, y=110, and the second
        // ends at x=610, inside the 640x480 frame.
        codes.forEachIndexed { i, (text, format) ->
            val m = MultiFormatWriter().encode(text, format, 260, if (format == BarcodeFormat.QR_CODE) 260 else 130)
            val code = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
            for (x in 0 until m.width) for (y in 0 until m.height) code.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
            Canvas(bitmap).drawBitmap(code, 30f + i * 320, 110f, null)
        }
        // The name joins the format names, e.g. codesQR_CODEEAN_13.png, so each set of formats
        // gets its own file, and image() with no codes writes a blank codes.png; PNG is lossless,
        // so the module edges stay exact.
        return File(activity.cacheDir, "codes" + codes.joinToString("") { it.second.name } + ".png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
    }

    private val qr = "https://example.org/a" to BarcodeFormat.QR_CODE
    private val ean = "5901234123457" to BarcodeFormat.EAN_13

    private fun result(): JSONObject {
        // Hands the result over and polls until the completion has fired; single() throws if it
        // fired more than once, so every test also checks that one scan gives one result.
        scan.deliverResultWhenDone()
        waitFor { complete.all.isNotEmpty() }
        return JSON.parseObject(complete.firsts().single() as String)
    }

    private fun values(result: JSONObject) = result.getJSONArray("scanResults").map { (it as JSONObject).getString("codeValue") }

    @Test
    fun oneCodeInViewIsReturned() {
        scan.open("{}", complete, image(qr))
        val result = result()
        assertEquals("success", result.getString("statusCode"))
        val code = result.getJSONArray("scanResults").getJSONObject(0)
        assertEquals(256, code.getIntValue("codeType"))
        assertEquals(qr.first, code.getString("codeValue"))
        assertEquals(8, code.getIntValue("valueType"))
        assertTrue(code.getString("codeImgPath").startsWith("file://"))
    }

    @Test
    fun twoCodesShowTheOverlayAndTheUserPicksOne() {
        scan.open("{}", complete, image(qr, ean))
        waitFor { scan.overlayShown() }
        // The overlay holds one child per code found; picking 2 must return only the EAN-13, which
        // is the code drawn on the right.
        assertEquals(2, scan.screen.resultPointView.container.childCount)
        scan.pick(2)
        assertEquals(listOf(ean.first), values(result()))
    }

    @Test
    fun withoutPickingBothCodesComeBackAndTheFormatFilterApplies() {
        scan.open("""{"scanPickEnable":false}""", complete, image(qr, ean))
        // With picking off, both codes come back; their order is not checked.
        assertEquals(setOf(qr.first, ean.first), values(result()).toSet())
        // result() expects a single call, so the first scan's call is cleared before the second
        // scan.
        complete.all.clear()
        scan.open("""{"supportedFormats":"32"}""", complete, image(qr, ean))
        // The filter "32" keeps only the EAN-13 of the two codes in view.
        assertEquals(listOf(ean.first), values(result()))
    }

    @Test
    fun camera2PathForAListedModelDeliversOneResult() {
        try {
            scan.open("""{"cameraDevice":"${Build.MODEL}"}""", complete, image(qr))
            // a slow device: decodes start faster than they finish
            waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); scan.screen.isFinishing }
            // A condition that never holds turns waitUntil into a pause, which gives decodes still
            // running after the screen closes time to report; a second result would then fail
            // single() in result().
            waitUntil(1000) { false }
            assertEquals(listOf(qr.first), values(result()))
            // Exactly one message under the screen's log tag starts with "[", in step with the
            // single result.
            assertEquals(1, ShadowLog.getLogsForTag("xt-log" + ScanPreviewActivity::class.java.name).count { it.msg.startsWith("[") })
        } finally {
            // Cleared even when an assertion fails, so later tests in the same process do not open
            // with this model named.
            BarcodeScan.MODELS.clear()
        }
    }

    @Test
    fun albumImageIsDecodedAndOneWithoutCodeKeepsScanning() {
        scan.open("{}", complete, null)
        scan.pickFromAlbum(image())
        waitFor { ShadowToast.getTextOfLatestToast() == "未找到二维码或者条形码" }
        // A blank album image only shows the not-found toast: the screen stays open and the
        // analysis still has a result pending.
        assertFalse(scan.screen.isFinishing)
        assertTrue(scan.screen.cameraXController.analysisHandler.resultPending)
        scan.pickFromAlbum(image(qr))
        assertEquals(listOf(qr.first), values(result()))
        // the same on the Camera2 path, which has no CameraX controller
        try {
            scan.open("""{"cameraDevice":"${Build.MODEL}"}""", complete, null)
            // The toast text is the same as before, so the new toast is detected by the count and
            // not by its text.
            val toasts = ShadowToast.shownToastCount()
            scan.pickFromAlbum(image())
            waitFor { ShadowToast.shownToastCount() > toasts }
            assertTrue(scan.screen.legacyController.analysis.scanning)
        } finally {
            BarcodeScan.MODELS.clear()
        }
    }

    @Test
    fun closeAndBackCancelButBackOnTheOverlayOnlyClosesIt() {
        scan.open("{}", complete, image(qr, ean))
        waitFor { scan.overlayShown() }
        scan.screen.onBackPressed()
        // Back while the overlay is up hides it and leaves the screen open; only the close button
        // then ends the scan as canceled.
        assertFalse(scan.overlayShown())
        assertFalse(scan.screen.isFinishing)
        scan.tap(R.id.btn_close)
        assertEquals("canceled", result().getString("statusCode"))
    }

    @Test
    fun flashToggleSwitchesTextIconAndTorch() {
        scan.open("""{"lightOnHintText":"ON","lightOffHintText":"OFF"}""", complete, image())
        // Waits for the screen to report the torch off before the first tap; each tap then flips
        // text, icon and torch together.
        waitFor { scan.flashState().endsWith("torch=false") }
        scan.tap(R.id.btn_scan_light)
        assertEquals("text=ON icon=on torch=true", scan.flashState())
        scan.tap(R.id.btn_scan_light)
        assertEquals("text=OFF icon=off torch=false", scan.flashState())
    }

    @Test
    fun refusedCameraShowsTheDialogWhoseSureOpensTheAppSettings() {
        scan.open("{}", complete, image(qr), grant = false)
        val answer = scan.refuse()
        // The answer must describe the dialog with its cancel and confirm buttons and must name
        // the app-details settings action.
        assertTrue(answer, answer.startsWith("dialog \"请前往设置开启相机权限\" [取消] [确定]"))
        assertTrue(answer, answer.contains("APPLICATION_DETAILS_SETTINGS"))
        // an interrupted request (empty arrays) counts as refused
        scan.screen.onRequestPermissionsResult(10011, arrayOf(), intArrayOf())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun previewTapFocusesAndAFrameWithoutPictureIsSkipped() {
        scan.open("{}", complete, image())
        val preview = scan.screen.previewView
        val at = IntArray(2).also { preview.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            preview.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, action, at[0] + preview.width / 2f, at[1] + preview.height / 2f, 0))
        }
        assertNotNull(ProcessCameraProvider.getInstance(activity).get().boundCamera!!.cameraControl.focusAction)
        // a one-plane (RGBA) frame gives no bitmap: it is closed so the next frame can come
        val frame = ImageProxy(2, 2, arrayOf(PlaneProxy(ByteBuffer.allocate(16), 8, 4)), ImageInfo(0))
        BarcodeImageAnalyzer().analyze(frame)
        assertTrue(frame.isClosed)
    }

    @Test
    fun defaultsFillMissingOptionsAndAnErrorResultCarriesItsText() {
        // Empty strings count as unset, so hintText and scanColor fall back to their defaults,
        // just as options that are not given at all.
        scan.open("""{"hintText":"","scanColor":""}""", complete, image())
        val config = scan.screen.scanConfig
        assertEquals("请扫二维码/条形码", config.hintText)
        assertEquals("#FF0000", config.scanColor)
        assertEquals("关闭闪光灯", config.flashOffText)
        assertTrue(config.showFlashLight && config.showResultPoints && config.showBeep)
        assertFalse(config.multiResult || config.scaleGestureEnabled || config.showVibrate)
        // Result code 1 is Activity.RESULT_FIRST_USER; after finish() the statusCode carries the
        // error extra's text.
        scan.screen.setResult(1, Intent().putExtra("INTENT_KEY_RESULT_ERROR", "camera failed"))
        scan.screen.finish()
        assertEquals("camera failed", result().getString("statusCode"))
    }

    @Test
    fun base64OfAFileDecodesBackAndAMissingOneIsAnError() {
        // 300 bytes that count up and wrap past 255, so every byte value occurs.
        val file = File(activity.cacheDir, "data.bin").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        val calls = Calls()
        getBase64FromFilePathByJs(ScanOptionsJSONObject().apply { params = "file://" + file.path; complete = calls })
        getBase64FromFilePathByJs(ScanOptionsJSONObject().apply { params = "file://" + file.path + ".missing"; complete = calls })
        // Both calls share one collector; the asserts expect the existing file's answer first and
        // the missing file's answer second.
        waitFor { calls.all.size == 2 }
        assertArrayEquals(file.readBytes(), Base64.decode(calls.firsts()[0] as String, Base64.DEFAULT))
        assertTrue((calls.firsts()[1] as String).startsWith("error:"))
        // a content stream that reports fewer bytes available than it holds is read whole
        val uri = Uri.parse("content://media/external/file/7")
        // SequenceInputStream.available() reports only its current stream, 300 bytes here, while
        // the whole holds 600, so the read must go on to the end and not stop at available().
        shadowOf(activity.contentResolver).registerInputStream(uri, SequenceInputStream(file.inputStream(), file.inputStream()))
        getBase64FromFilePathByJs(ScanOptionsJSONObject().apply { params = uri.toString(); complete = calls })
        waitFor { calls.all.size == 3 }
        assertArrayEquals(file.readBytes() + file.readBytes(), Base64.decode(calls.firsts()[2] as String, Base64.DEFAULT))
    }
}
