/*
 * Checks VePhoneEngine's lifecycle under Robolectric. Calls made before prepare return -1 or
 * defaults, and prepare completes only once the main looper is idled. Status listeners and an
 * early start wait for that point, and player callbacks are caught through a dynamic proxy into
 * one shared event list.
 */
package com.volcengine.phone

import android.os.Looper
import com.volcengine.cloudphone.apiservice.outinterface.ICloudCoreManagerStatusListener
import com.volcengine.cloudphone.apiservice.outinterface.IPlayerListener
import java.lang.reflect.Proxy
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
class VePhoneEngineTest {
    /**
     * Synchronized because player callbacks can arrive on another thread while waitFor polls the
     * list.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())

    private fun statusListener(name: String) = object : ICloudCoreManagerStatusListener {
        override fun onInitialed() {
            events.add("$name initialed")
        }

        override fun onPrepared() {
            events.add("$name prepared")
        }
    }

    /** Records every player event by its method name. */
    private val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPlayerListener::class.java)) { _, method, _ ->
        events.add(method.name)
        null
    } as IPlayerListener

    private fun config() = PhonePlayConfig(PhonePlayConfig.CloudConfig().apply { podId = "pod-1"; productId = "p1" })

    @Test
    fun callsAnswerNothingBeforePrepareAndReachTheServiceAfter() {
        val engine = VePhoneEngine()
        // Before prepare there is no service behind the engine, so commands return -1 and getters
        // fall back to false, null or an empty string.
        assertEquals(-1, engine.pause())
        assertEquals(-1, engine.launchApp("com.app"))
        assertFalse(engine.isAudioMuted)
        assertNull(engine.sensorService)
        assertEquals("", engine.debugData)
        engine.prepare(RuntimeEnvironment.getApplication())
        // prepare posts its completion to the main looper, so the services exist only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle()
        engine.muteAudio(true)
        assertTrue(engine.isAudioMuted)
        engine.enableMic(true)
        assertTrue(engine.isOpenMic)
        engine.enableAccelSensor(true)
        assertTrue(engine.sensorService.accelerometer)
        engine.enableLocationService(true)
        assertTrue(engine.locationService.enabled)
        assertEquals(0, engine.launchApp("com.app"))
        assertEquals(setOf("com.app"), engine.podAppService.running)
        assertEquals(0, engine.closeApp("com.app"))
        // Key events still fail after prepare; they return 0 only once start has been given a
        // config and a player.
        assertEquals(-1, engine.sendKeyEvent(4))
        engine.start(config(), player)
        assertEquals(0, engine.sendKeyEvent(4))
        assertTrue(engine.clarityService === engine.streamProfileManager)
    }

    @Test
    fun statusListenersQueueUntilPreparedThenRunAtOnce() {
        val engine = VePhoneEngine()
        engine.addCloudCoreManagerListener(statusListener("early"))
        engine.prepare(RuntimeEnvironment.getApplication())
        // prepare alone notifies nobody; once the looper runs, the early listener hears initialed
        // and then prepared.
        assertTrue(events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("early initialed", "early prepared"), events)
        engine.addCloudCoreManagerListener(statusListener("late"))
        // A listener added after preparation is called at once, with no idle needed.
        assertEquals(listOf("late initialed", "late prepared"), events.drop(2))
    }

    @Test
    fun startBeforePreparedPlaysOncePreparedUnlessStopped() {
        val stopped = VePhoneEngine()
        stopped.prepare(RuntimeEnvironment.getApplication())
        stopped.start(config(), player)
        stopped.stop()
        val engine = VePhoneEngine()
        engine.prepare(RuntimeEnvironment.getApplication())
        engine.start(config(), player)
        // A start issued before the looper runs is held rather than failing, and isPlaying stays
        // false until preparation completes.
        assertFalse(engine.isPlaying)
        shadowOf(Looper.getMainLooper()).idle()
        // stop cancelled the held start, so only the second engine plays, and the exact event list
        // shows the stopped one posted nothing.
        assertFalse(stopped.isPlaying)
        assertTrue(engine.isPlaying)
        waitFor { "onFirstAudioFrame" in events }
        assertEquals(listOf("onServiceInit", "onPlaySuccess", "onStreamStarted", "onFirstRemoteVideoFrame", "onFirstAudioFrame"), events)
    }
}
