/*
 * Exercises the screen-capture module's JS entry points under Robolectric, with shadows for the
 * encoder input and the image writer, and with a ScreenHost that grants consent and composes
 * frames. Each call reports through a Calls callback whose first argument is a
 * ScreenCaptureCallbackResult with a code. The tests check the code for each situation: -3 before
 * any frame, -5 for an unwritable path or a second recording, -2 for stopping with nothing
 * recorded, and 200 on success. art_lastSnapshotBmp turning non-null marks that a composed frame
 * has arrived.
 */
package uts.sdk.modules.gzScreenCaptureKit

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import host.EncoderImageWriterShadow
import host.EncoderInputShadow
import host.ScreenHost
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import testutil.Calls
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [EncoderInputShadow::class, EncoderImageWriterShadow::class])
class ScreenCaptureTest {
    private lateinit var activity: Activity
    private lateinit var system: ScreenHost

    @Before
    fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        system = ScreenHost(activity)
    }

    /**
     * Consent is granted only after the request is made, and the helper then waits for the
     * callback and expects exactly one result.
     */
    private fun snapshot(path: String): ScreenCaptureCallbackResult {
        val calls = Calls()
        takeSnapshotByJs(TakeSnapshotOptionsJSONObject().apply { outputPath = path }, calls)
        system.grantConsent()
        waitFor { calls.all.isNotEmpty() }
        return calls.firsts().single() as ScreenCaptureCallbackResult
    }

    @Test
    fun snapshotSavesTheScreenOnceFramesArrive() {
        val out = File(activity.cacheDir, "shots/screen.jpg")
        assertEquals(-3, snapshot(out.path).code)
        system.composeFrame()
        waitFor { art_lastSnapshotBmp != null }
        val result = snapshot(out.path)
        assertEquals(200, result.code)
        assertEquals(out.path, result.uri)
        val jpeg = BitmapFactory.decodeFile(out.path)
        assertEquals(result.width, jpeg.width)
        val centre = jpeg.getPixel(jpeg.width / 2, jpeg.height / 2)
        // The centre pixel of the saved JPEG must be mostly green.
        assertTrue(Color.green(centre) > 100 && Color.red(centre) < 80)
        // A path whose parent is a regular file can't be written, so the snapshot gives -5.
        assertEquals(-5, snapshot(File(out, "under-a-file.jpg").path).code)
    }

    @Test
    fun recordingWritesTheFramesAndAStoppedCaptureKeepsNoStaleFrame() {
        val calls = Calls()
        stopScreenRecordByJs(calls)
        assertEquals(-2, (calls.firsts().single() as ScreenCaptureCallbackResult).code)

        // Registers an H.264 encoder that copies each input buffer straight to its output, so the
        // recording holds the raw frame bytes.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
        val video = File(activity.cacheDir, "rec.mp4")
        val options = StartScreenRecordOptionsJSONObject().apply { videoPath = video.path; bitRate = 2000000; frameRate = 24 }
        val started = Calls()
        startScreenRecordByJs(options, started)
        system.grantConsent()
        waitFor { started.all.isNotEmpty() }
        // The same callback is reused, so its second call belongs to this repeated start, which is
        // rejected with -5 while a recording runs.
        startScreenRecordByJs(options, started)
        val (first, second) = started.firsts().map { it as ScreenCaptureCallbackResult }
        assertEquals(200, first.code)
        assertEquals(-5, second.code)
        system.composeFrame()
        waitFor { art_lastSnapshotBmp != null }
        val stopped = Calls()
        stopScreenRecordByJs(stopped)
        waitFor { stopped.all.isNotEmpty() }
        val result = stopped.firsts().single() as ScreenCaptureCallbackResult
        assertEquals(200, result.code)
        assertEquals(video.path, result.uri)
        // The file must hold at least one frame at 4 bytes per pixel. For example, a 720x1280
        // frame needs 3,686,400 bytes.
        assertTrue(video.length() >= first.width!!.toLong() * first.height!!.toInt() * 4)
        articleFinalizeAfterDrain()
        // Finalising after the drain must not call the stop callback a second time.
        assertEquals(1, stopped.all.size)
        // Once capture has stopped, a snapshot fails with -3 instead of saving the last frame.
        assertEquals(-3, snapshot(File(activity.cacheDir, "after.jpg").path).code)
    }
}
