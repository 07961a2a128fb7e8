// The example host's cloud-phone part: init, listener and start from the uni activity, then the
// screen the module started, driven by the command line's actions, among them the facade's own
// calls on the playing engine, each printing what it answers and the state it reads back.
package host

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.FrameLayout
import com.volcengine.common.innerapi.CloudManagerImpl
import com.volcengine.phone.VePhoneEngine
import dralenex.app_android.VPhoneActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uts.sdk.modules.vPhoneUts.VPhoneInitOptionsJSONObject
import uts.sdk.modules.vPhoneUts.VPhoneListenerJSONObject
import uts.sdk.modules.vPhoneUts.VPhonePlayOptionsJSONObject
import uts.sdk.modules.vPhoneUts.initVPhoneSDKByJs
import uts.sdk.modules.vPhoneUts.pauseVPhoneByJs
import uts.sdk.modules.vPhoneUts.resumeVPhoneByJs
import uts.sdk.modules.vPhoneUts.setVPhoneListenerByJs
import uts.sdk.modules.vPhoneUts.startVPhoneByJs
import uts.sdk.modules.vPhoneUts.stopVPhoneByJs

/**
 * The activity given here is the one the cloud-phone module starts from, so the screen the module
 * opens is read back from that activity's started-activity record.
 */
class VPhoneHost(private val activity: Activity) {
    /**
     * vphone [--no-init] [play-options-json] [pause | resume | float:<n> | stop | mute:<on|off> |
     * video:<on|off> | mic:<on|off> | sensor:<accel|gyro|gravity|orientation|magnetic>:<on|off> |
     * key:<code> | launch:<package> | close:<package> | volume:<up|down> | rotate:<degrees>]...
     */
    fun run(a: List<String>) {
        // Drops the command word and every --no-init flag, leaving the play options and the
        // actions. For example, vphone --no-init {"podId":"p"} pause leaves the JSON and pause.
        val args = a.drop(1).filter { it != "--no-init" }
        // Init is skipped if the flag appears anywhere in the arguments, so start can be tried
        // without it.
        if ("--no-init" !in a) initVPhoneSDKByJs(VPhoneInitOptionsJSONObject().apply { debug = true })
        settle()
        setVPhoneListenerByJs(VPhoneListenerJSONObject().apply {
            onError = printer("onError"); onWarning = printer("onWarning"); onServiceInit = printer("onServiceInit")
            onFloatButtonClick = printer("onFloatButtonClick"); onFirstRemoteVideoFrame = printer("onFirstRemoteVideoFrame")
            onFirstAudioFrame = printer("onFirstAudioFrame"); onStreamStarted = printer("onStreamStarted")
            onStreamResumed = printer("onStreamResumed"); onStreamPaused = printer("onStreamPaused")
            onRotation = printer("onRotation"); onPlaySuccess = printer("onPlaySuccess")
            onNetworkQuality = printer("onNetworkQuality"); onNetworkChanged = printer("onNetworkChanged"); onPodExit = printer("onPodExit")
        })
        // The first argument starting with a brace holds the play options. With none, an empty
        // object is parsed, so every string option below becomes empty and the rest null.
        val json = JSON.parseObject(args.firstOrNull { it.startsWith("{") } ?: "{}")!!
        startVPhoneByJs(VPhonePlayOptionsJSONObject().apply {
            // A missing or null key gives an empty string. A key holding another type, such as a
            // number for userId, throws ClassCastException at the cast.
            userId = json["userId"] as String? ?: ""
            ak = json["ak"] as String? ?: ""
            sk = json["sk"] as String? ?: ""
            token = json["token"] as String? ?: ""
            productId = json["productId"] as String? ?: ""
            podId = json["podId"] as String? ?: ""
            // Unlike the strings, the flags, window sizes and float-button actions are passed as
            // null when absent.
            enableLocationService = json["enableLocationService"] as Boolean?
            enableLightSensor = json["enableLightSensor"] as Boolean?
            remoteWindowWidth = json["remoteWindowWidth"] as Number?
            remoteWindowHeight = json["remoteWindowHeight"] as Number?
            floatButtonActions = json["floatButtonActions"] as UTSJSONObject?
        })
        // Prints what the module logged under its tag during init and start, before the host looks
        // for the screen.
        ShadowLog.getLogsForTag("VPhoneModule").forEach { println("log VPhoneModule: ${it.msg}") }
        // Start is expected to launch a screen from the uni activity; if it launched none, no
        // action runs.
        val intent = shadowOf(activity).nextStartedActivity
        if (intent == null) {
            println("host: no screen was started")
            return
        }
        // Builds the started screen from that very Intent and takes it through Robolectric's
        // setup, so its views exist for the lookup below.
        val screen = Robolectric.buildActivity(VPhoneActivity::class.java, intent).setup().get()
        waitUntil(3000) { false }
        // The float buttons are found by position: the content view's first child, that
        // FrameLayout's second child, and each of its children cast to Button. A layout change
        // breaks this lookup.
        val buttons = ((screen.window.decorView.requireViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(1) as LinearLayout)
        println("host: screen open with float buttons " + (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text })
        // Actions run in argument order. Any argument starting with a brace is skipped here, not
        // only the one used as play options.
        for (action in args.filter { !it.startsWith("{") }) {
            println("host: $action")
            when {
                action == "pause" -> pauseVPhoneByJs()
                action == "resume" -> resumeVPhoneByJs()
                action == "stop" -> stopVPhoneByJs()
                // Buttons count from 1: float:1 clicks the first child.
                action.startsWith("float:") -> buttons.getChildAt(action.substring(6).toInt() - 1).performClick()
                else -> facade(action)
            }
            waitUntil(1000) { false }
            println("host: screen ${if (screen.isFinishing) "closed" else "open"}")
        }
    }

    /** One of the facade's own calls on the playing engine, then what it answers and reads back. */
    private fun facade(action: String) {
        // Each action acts on the engine that getInstance returns and reads its answer back from
        // that same object.
        val engine = VePhoneEngine.getInstance()
        val part = action.split(":")
        // on is true only when the last part is exactly on. mute:on gives true, while mute:off or
        // mute:ON gives false; for sensor:gyro:on, the sensor name is the middle part.
        val on = part.last() == "on"
        when (part[0]) {
            "mute" -> println("host: muteAudio($on), isAudioMuted " + engine.also { it.muteAudio(on) }.isAudioMuted)
            "video" -> println("host: muteVideo($on), isVideoMuted " + engine.also { it.muteVideo(on) }.isVideoMuted)
            "mic" -> println("host: enableMic($on), isEnableMic " + engine.also { it.enableMic(on) }.isEnableMic)
            "sensor" -> {
                val sensors = engine.sensorService
                // Any name not listed, such as light, switches the magnetic sensor.
                val state = when (part[1]) {
                    "accel" -> engine.enableAccelSensor(on).let { sensors.accelerometer }
                    "gyro" -> engine.enableGyroscopeSensor(on).let { sensors.gyro }
                    "gravity" -> engine.enableGravitySensor(on).let { sensors.gravity }
                    "orientation" -> engine.enableOrientationSensor(on).let { sensors.orientation }
                    else -> engine.enableMagneticSensor(on).let { sensors.magnetic }
                }
                println("host: ${part[1]} sensor, the sensor service reports " + if (state) "on" else "off")
            }
            "key" -> println("host: sendKeyEvent(${part[1]}) answers " + engine.sendKeyEvent(part[1].toInt()))
            "launch" -> println("host: launchApp(${part[1]}) answers " + engine.launchApp(part[1]))
            "close" -> println("host: closeApp(${part[1]}) answers " + engine.closeApp(part[1]))
            "volume" -> {
                // Anything but up, such as volume:dwn, turns the volume down. The level is then
                // read from the engine's private mImpl field by reflection, so renaming that field
                // breaks the read.
                if (part[1] == "up") engine.volumeUp() else engine.volumeDown()
                // the facade has no volume getter: the host reads the service it plays
                val service = VePhoneEngine::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(engine) as CloudManagerImpl
                println("host: volume${part[1].replaceFirstChar { it.uppercase() }}, the service holds volume ${service.volume}")
            }
            "rotate" -> engine.rotate(part[1].toInt())
        }
    }
}
