package uts.sdk.modules.labUtsVideoCover

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import testutil.Calls
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoCoverTest {
    private lateinit var video: File

    @Before
    fun host() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        // The content doesn't matter; the file only needs to exist so its path can be registered
        // with the retriever.
        video = File(activity.filesDir, "clip.mp4").apply { writeText("video") }
    }

    /**
     * The module calls back once, so the helper waits for that call and expects a single result.
     */
    private fun cover(src: String, time: Number?): GetCoverResult {
        val callback = Calls()
        getCoverByJs(src, GetCoverOptionsJSONObject().also { it.time = time }, callback)
        waitFor { callback.all.isNotEmpty() }
        return callback.firsts().single() as GetCoverResult
    }

    @Test
    fun writesTheFrameAtTheRequestedTimeAsJpeg() {
        val frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The frame is registered at 1,500,000 microseconds, so the 1.5-second time below must be
        // scaled by a million to find it.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1500000, frame)
        val result = cover("file://" + video.path, 1.5)
        assertNull(result.error)
        assertTrue(result.src!!.startsWith("file://"))
        val jpeg = BitmapFactory.decodeFile(result.src!!.removePrefix("file://"))
        assertEquals(40, jpeg.width)
        assertTrue(Color.red(jpeg.getPixel(20, 15)) > 200)
    }

    @Test
    fun noFrameGivesError() {
        val result = cover(video.path, null)
        assertNull(result.src)
        assertTrue(result.error!!.isNotEmpty())
    }

    @Test
    fun clearCacheDeletesTheCoversAndCountsThem() {
        val dir = getCoverCacheDir(UTSAndroid.getAppContext()!!)
        File(dir, "a.jpg").writeBytes(ByteArray(10))
        File(dir, "b.jpg").writeBytes(ByteArray(5))
        val callback = Calls()
        clearCacheByJs(callback)
        waitFor { callback.all.isNotEmpty() }
        val result = callback.firsts().single() as ClearCacheResult
        assertEquals(2, result.count)
        // The two files hold 10 and 5 bytes, so 2 files and 15 freed bytes are expected, and the
        // directory must end up empty.
        assertEquals(15L, result.freedBytes)
        assertEquals(0, dir.listFiles()!!.size)
    }
}
