// The example host: plays uni-app's part (and the user's taps) under Robolectric, Android's host
// here. It creates the uni activity the plug-ins attach to, calls their entry functions with what
// the command line says, and prints every callback it gets. It asserts nothing; tests are in src/test.
// Several commands may be given in one run, separated by "--"; they share one app.
package host

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uts.sdk.modules.labUtsVideoCover.GetCoverOptionsJSONObject
import uts.sdk.modules.labUtsVideoCover.clearCacheByJs
import uts.sdk.modules.labUtsVideoCover.getCoverByJs
import uts.sdk.modules.labUtsVideoCover.isContentUri
import uts.sdk.modules.labUtsVideoCover.isNetworkUrl
import uts.sdk.modules.liang2uvSse.RequestSSEByJs
import uts.sdk.modules.liang2uvSse.RequestSSEOptionsJSONObject
import uts.sdk.modules.liang2uvSse.RequestStopByJs

fun main(args: Array<String>) {
    // Robolectric loads the host in its own class loader: the arguments cross as a property.
    System.setProperty("host.args", JSON.stringify(args))
    val result = JUnitCore().run(HostRun::class.java)
    result.failures.forEach { println("host: failed: " + it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** A JS function as uni-app hands it in: prints its name and arguments, then runs [then]. */
fun printer(name: String, then: (Array<out Any?>) -> Unit = {}) = object : UTSCallback() {
    override fun invoke(vararg args: Any?) {
        println("$name: " + args.joinToString(", ") { JSON.stringify(it) })
        then(args)
    }
}

/** Lets the main looper run what is pending (layout, posts). */
fun settle() = waitUntil(50) { false }

/** Runs the main looper until [done] or the time is up; with [clock], Robolectric's clock follows the real one. */
fun waitUntil(millis: Long = 30000, clock: Boolean = false, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) else shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    if (!done() && millis > 3000) println("host: gave up waiting after $millis ms")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [YuvJpegShadow::class, TextureFrameShadow::class, EncoderInputShadow::class, EncoderImageWriterShadow::class])
class HostRun {
    lateinit var activity: Activity

    @Test
    fun run() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        val args = (JSON.parse(System.getProperty("host.args")) as List<*>).map { it as String }
        var command = mutableListOf<String>()
        for (arg in args + "--") {
            if (arg != "--") { command.add(arg); continue }
            if (command.isNotEmpty()) run(command)
            command = mutableListOf()
        }
    }

    private fun run(a: List<String>) {
        println("host: " + a.joinToString(" "))
        when (a[0]) {
            "sse" -> sse(a)
            "cover" -> cover(a)
            "clear-cover" -> clearCover()
            "filepicker" -> FilePickerHost(activity).run(a)
            "report-server" -> ReportHost(activity).server(a)
            "report" -> ReportHost(activity).report(a)
            "fileio" -> ReportHost(activity).fileIo(a)
            "vphone" -> VPhoneHost(activity).run(a)
            "snapshot" -> ScreenHost(activity).snapshot(a)
            "scan" -> ScanHost(activity).scan(a)
            "scan-album" -> ScanHost(activity).scan(a, album = true)
            "base64" -> ScanHost(activity).base64(a)
            "camera" -> CameraHost(activity) { type, detail ->
                println("event $type $detail")
                val path = JSON.parseObject(detail)?.get("path") as String?
                if (type == "captured" && path != null) println("host: photo " + CameraHost.describePhoto(path.removePrefix("file://")))
            }.run(a)
            "record" -> ScreenHost(activity).record(a)
            else -> println("host: unknown command ${a[0]}")
        }
    }

    /** sse <url> [method] [json-body] [json-headers] */
    private fun sse(a: List<String>) {
        var requestId: String? = null
        val options = RequestSSEOptionsJSONObject().apply {
            url = a[1]
            method = a.getOrElse(2) { "GET" }
            body = a.getOrNull(3)?.let { JSON.parseObject(it) }
            headers = a.getOrNull(4)?.let { JSON.parseObject(it) }
            success = printer("success")
            fail = printer("fail")
            complete = printer("complete") { requestId = it[0] as String }
        }
        RequestSSEByJs(options)
        waitUntil { requestId != null }
        requestId?.let { RequestStopByJs(it) }
    }

    /** cover <video-source> <frame-image> [time-seconds] [quality] */
    private fun cover(a: List<String>) {
        val src = a[1]
        val time = a.getOrNull(3)?.toDouble()
        // Robolectric has no video decoder: the host plays its part with the given image.
        val frame = BitmapFactory.decodeFile(a[2])
        val timeUs = ((time ?: 0.0) * 1000000).toLong()
        val path = if (src.startsWith("_")) UTSAndroid.convert2AbsFullPath(src) else src.removePrefix("file://")
        when {
            isNetworkUrl(src) -> ShadowMediaMetadataRetriever.addFrame(src, HashMap(), timeUs, frame)
            isContentUri(src) -> ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(src), timeUs, frame)
            File(path).exists() -> ShadowMediaMetadataRetriever.addFrame(path, timeUs, frame)
            else -> null
        }?.let { println("host: registered ${a[2]} as the frame of $src at ${timeUs}us in Robolectric's MediaMetadataRetriever") }
            ?: println("host: no video at $path, so the decoder has no frame")
        val options = GetCoverOptionsJSONObject().apply {
            this.time = time
            quality = a.getOrNull(4)?.toInt()
        }
        var done = false
        getCoverByJs(src, options, printer("getCover") { result ->
            done = true
            val path = JSON.parseObject(JSON.stringify(result[0]))?.get("src") as String? ?: return@printer
            val jpeg = BitmapFactory.decodeFile(path.removePrefix("file://"))
            println("host: ${File(path.removePrefix("file://")).length()} bytes, ${jpeg.width}x${jpeg.height} JPEG")
        })
        waitUntil { done }
    }

    private fun clearCover() {
        var done = false
        clearCacheByJs(printer("clearCache") { done = true })
        waitUntil { done }
    }
}
