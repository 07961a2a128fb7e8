package uts.sdk.modules.gzScreenCaptureKit

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import testutil.Calls
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenCaptureTest {
    private lateinit var activity: Activity
    private lateinit var system: ScreenHost

    @Before
    fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        system = ScreenHost(activity)
    }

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
        assertTrue(Color.green(centre) > 100 && Color.red(centre) < 80)
        assertEquals(-5, snapshot(File(out, "under-a-file.jpg").path).code)
    }

    @Test
    fun stopFinalisesTheRecordingOnceAndStopWithoutOneAnswers() {
        val calls = Calls()
        stopScreenRecordByJs(calls)
        assertEquals(-2, (calls.firsts().single() as ScreenCaptureCallbackResult).code)

        // a recording as startScreenRecord leaves it, on Robolectric's encoder and muxer
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
        val format = MediaFormat.createVideoFormat("video/avc", 320, 480)
        art_codec = MediaCodec.createEncoderByType("video/avc").apply { configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start() }
        val video = File(activity.cacheDir, "rec.mp4")
        art_videoPath = video.path
        art_muxer = MediaMuxer(video.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        Thread(ArticleDrainRunnable()).start()
        val stopped = Calls()
        stopScreenRecordByJs(stopped)
        // Robolectric's encoder takes no surface: one frame and the end of stream go in as buffers
        val codec = art_codec!!
        for (flags in listOf(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
            val index = codec.dequeueInputBuffer(1000)
            codec.getInputBuffer(index)!!.put(ByteArray(100))
            codec.queueInputBuffer(index, 0, 100, 0, flags)
        }
        waitFor { stopped.all.isNotEmpty() }
        val result = stopped.firsts().single() as ScreenCaptureCallbackResult
        assertEquals(200, result.code)
        assertEquals(video.path, result.uri)
        assertTrue(video.exists())
        articleFinalizeAfterDrain()
        assertEquals(1, stopped.all.size)
        assertEquals(null, art_codec)
    }
}
