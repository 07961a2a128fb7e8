/*
 * Tests the cloud-phone module's JS bindings against VePhoneEngine under Robolectric. The SDK is
 * initialised, then a listener is registered whose callbacks each append "name(args)" to one event
 * list. Starting a session opens VPhoneActivity, which the test builds from the intent the host
 * activity fired. The tests then check the engine's state and the recorded events after start,
 * pause, resume, stop and a float-button click. Starting works only after init; before it, no
 * screen opens.
 */
package uts.sdk.modules.vPhoneUts

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.volcengine.phone.VePhoneEngine
import dralenex.app_android.VPhoneActivity
import dralenex.app_android.VPhoneModule
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
class VPhoneTest {
    private lateinit var activity: Activity
    /**
     * The list is synchronized because waitFor reads it while the listener callbacks add to it,
     * whichever thread those run on.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Records each call as the name followed by its arguments, comma-separated in parentheses, for
     * example onFirstAudioFrame(pod-42).
     */
    private fun rec(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) {
            events.add(name + args.joinToString(",", "(", ")"))
        }
    }

    @Before
    fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
    }

    private fun init() {
        initVPhoneSDKByJs(VPhoneInitOptionsJSONObject())
        // Running the main looper here lets any main-thread tasks from init finish before the
        // listener is set.
        shadowOf(Looper.getMainLooper()).idle()
        setVPhoneListenerByJs(VPhoneListenerJSONObject().apply {
            onError = rec("onError"); onWarning = rec("onWarning"); onServiceInit = rec("onServiceInit")
            onFloatButtonClick = rec("onFloatButtonClick"); onFirstRemoteVideoFrame = rec("onFirstRemoteVideoFrame")
            onFirstAudioFrame = rec("onFirstAudioFrame"); onStreamStarted = rec("onStreamStarted")
            onStreamResumed = rec("onStreamResumed"); onStreamPaused = rec("onStreamPaused"); onRotation = rec("onRotation")
            onPlaySuccess = rec("onPlaySuccess"); onNetworkQuality = rec("onNetworkQuality")
            onNetworkChanged = rec("onNetworkChanged"); onPodExit = rec("onPodExit")
        })
    }

    private fun start(): VPhoneActivity {
        startVPhoneByJs(VPhonePlayOptionsJSONObject().apply {
            userId = "u1"; ak = "AK"; sk = "SK"; token = "tk"; productId = "p9"; podId = "pod-42"
            floatButtonActions = JSON.parseObject("{\"a\":\"Label A\",\"b\":\"Label B\"}")
        })
        // nextStartedActivity takes the intent the host just fired off the queue, and the screen
        // activity is built and set up from it.
        val screen = Robolectric.buildActivity(VPhoneActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The first audio frame is the last of the start-up events checked below, so waiting for
        // it means the earlier ones have been recorded.
        waitFor { "onFirstAudioFrame(pod-42)" in events }
        return screen
    }

    /**
     * Runs the action, then waits until an event whose name starts with the given prefix is
     * recorded.
     */
    private fun after(action: () -> Unit, event: String) {
        action()
        waitFor { events.any { it.startsWith(event) } }
    }

    @Test
    fun initPreparesTheEngine() {
        init()
        assertEquals(VePhoneEngine.IDLE, VePhoneEngine.getInstance().status)
        assertNotNull(VePhoneEngine.getInstance().podAppService)
    }

    @Test
    fun startOnlyAfterInitOpensTheScreenAndEventsReachJs() {
        // Starting through the module before init must not launch any activity.
        VPhoneModule().startActivity(mapOf("podId" to "pod-42"))
        assertNull(shadowOf(activity).nextStartedActivity)
        init()
        start()
        assertEquals("onServiceInit()", events[0])
        // The second event is onPlaySuccess, with a 36-character id of hex digits and dashes
        // followed by 0.
        assertTrue(events[1].matches(Regex("onPlaySuccess\\([-0-9a-f]{36},0\\)")))
        assertEquals(listOf("onStreamStarted()", "onFirstRemoteVideoFrame(pod-42)", "onFirstAudioFrame(pod-42)"), events.subList(2, 5))
        assertTrue(VePhoneEngine.getInstance().isPlaying)
    }

    @Test
    fun floatButtonsCallBackWithTheirEntry() {
        init()
        val screen = start()
        val content = screen.window.decorView.requireViewById<FrameLayout>(android.R.id.content)
        // The buttons sit in the second child of the root FrameLayout, in the order of the
        // floatButtonActions map.
        val buttons = (content.getChildAt(0) as FrameLayout).getChildAt(1) as LinearLayout
        assertEquals(listOf("Label A", "Label B"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() })
        after({ buttons.getChildAt(1).performClick() }, "onFloatButtonClick")
        // The click reports the entry's key and its label.
        assertTrue("onFloatButtonClick(b,Label B)" in events)
    }

    @Test
    fun pauseResumeAndStopReachTheEngine() {
        init()
        val screen = start()
        after({ pauseVPhoneByJs() }, "onStreamPaused")
        assertFalse(VePhoneEngine.getInstance().isPlaying)
        after({ resumeVPhoneByJs() }, "onStreamResumed")
        assertTrue(VePhoneEngine.getInstance().isPlaying)
        after({ stopVPhoneByJs() }, "onPodExit")
        // The main looper is run so the rest of stop's work finishes before the engine status and
        // the screen are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VePhoneEngine.IDLE, VePhoneEngine.getInstance().status)
        assertTrue(screen.isFinishing)
    }
}
