// The example host's camera part: mounts FsyangCameraComponent in the activity the way uni-app
// does (props through componentSetXxx before and after mount, then NVLoad, $el, NVLoaded, $init),
// plays the user (permissions, touches) and the GPS, runs the actions and prints every event.
package host

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.fsyangCamera.FsyangCameraComponent

class CameraHost(private val activity: Activity, private val onEvent: (String, String) -> Unit = { type, detail -> println("event $type $detail") }) {
    lateinit var component: FsyangCameraComponent
    val view: FrameLayout get() = component.`$el`!!

    /** Sets a prop the way uni-app does, through its componentSetXxx. */
    fun prop(name: String, value: Any?) {
        val setter = FsyangCameraComponent::class.java.methods.first { it.name == "componentSet" + name.replaceFirstChar { c -> c.uppercaseChar() } }
        setter.invoke(component, when {
            setter.parameterTypes[0] == String::class.java && value !is String -> JSON.stringify(value)
            else -> value
        })
    }

    fun mount(props: UTSJSONObject, grant: Boolean = true) {
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737 })
        val instance = UniSDKInstance(activity).apply { eventHandler = { type, detail -> onEvent(type, detail as String) } }
        component = FsyangCameraComponent(instance, AbsVContainer<Any>(), AbsComponentData<Any>())
        props.forEach { (name, value) -> prop(name, value) }
        val el = component.NVLoad()
        component.`$el` = el
        activity.setContentView(el)
        settle()
        component.NVLoaded()
        component.`$init`()
        settle()
    }

    private fun touch(action: Int, x: Float, y: Float, down: Long) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { view.getChildAt(0).dispatchTouchEvent(it) }

    private fun pinch(factor: Float) {
        val preview = view.getChildAt(0)
        val cx = preview.width / 2f
        val cy = preview.height / 2f
        val down = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, count: Int, span: Float): MotionEvent {
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = cx + (if (i == 0) -span else span) / 2; y = cy } }
            return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 100f))
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f))
        for (step in 1..5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            preview.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, 100f * (1 + (factor - 1) * step / 5)))
        }
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f * factor))
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 100f * factor))
    }

    fun act(action: String) {
        val (name, arg) = action.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val xy = arg.split(",").mapNotNull { it.toFloatOrNull() }
        val down = SystemClock.uptimeMillis()
        when (name) {
            "takePhoto" -> component.takePhoto()
            "silent" -> { prop("silentCapture", true); component.takePhoto() }
            "startRecord" -> component.startRecord()
            "stopRecord" -> component.stopRecord()
            "switchCamera" -> component.switchCamera()
            "zoomTo" -> component.zoomTo(arg.toDouble())
            "exposureTo" -> component.exposureTo(arg.toInt())
            "flashTo" -> component.flashTo(arg)
            "focusAt" -> component.focusAt(xy[0], xy[1])
            "tap" -> { touch(MotionEvent.ACTION_DOWN, xy[0], xy[1], down); touch(MotionEvent.ACTION_UP, xy[0], xy[1], down) }
            "longpress" -> {
                touch(MotionEvent.ACTION_DOWN, xy[0], xy[1], down)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
                touch(MotionEvent.ACTION_UP, xy[0], xy[1], down)
            }
            "pinch" -> pinch(arg.toFloat())
            "prop" -> arg.split("=", limit = 2).let { (k, v) -> prop(k, runCatching { JSON.parse(v) }.getOrDefault(v)) }
            "stopCamera" -> component.stopCamera()
            "startCamera" -> component.startCamera()
            "refresh" -> component.refresh()
            "unmount" -> { component.NVUnloaded(); (view.parent as? android.view.ViewGroup)?.removeView(view) }
        }
        waitUntil(800) { false }
    }

    /** camera <frame-image> [props-json] [actions...] (--deny refuses the permissions) */
    fun run(a: List<String>) {
        System.setProperty("camerax.frame", a[1])
        val props = a.drop(2).firstOrNull { it.startsWith("{") }
        mount(JSON.parseObject(props ?: "{}")!!, grant = "--deny" !in a)
        for (action in a.drop(2).filter { it != props && it != "--deny" }) {
            println("host: $action")
            act(action)
        }
        println("host: overlays " + (1 until view.childCount).map { view.getChildAt(it) }
            .joinToString { it.javaClass.simpleName + "=" + (if (it.visibility == View.VISIBLE) "shown" else "hidden") })
    }

    companion object {
        /** A photo's pixel size, a few pixels and its EXIF, for the example's output. */
        fun describePhoto(path: String): String {
            val bmp = BitmapFactory.decodeFile(path) ?: return "unreadable"
            val at = { x: Int, y: Int -> "#" + Integer.toHexString(bmp.getPixel(x, y)).takeLast(6) }
            val exif = ExifInterface(path)
            return "${bmp.width}x${bmp.height}, top-left ${at(2, 2)}, top-right ${at(bmp.width - 3, 2)}, centre ${at(bmp.width / 2, bmp.height / 2)}, " +
                "bottom-left ${at(bmp.width / 8, bmp.height * 15 / 16)}; EXIF model=${exif.getAttribute(ExifInterface.TAG_MODEL)} gps=${exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)}"
        }
    }
}
