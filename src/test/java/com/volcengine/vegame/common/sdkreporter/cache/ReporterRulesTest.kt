/*
 * Tests the reporter's internal rules one class at a time, with no server. It covers ChunkedBuffer
 * splitting and copying, gzip output, ChunkPool limits, EventData result handling, seq and drop
 * reports, the SQLite persistence round trip, drop counting and the NetworkTransmitter state
 * machine. The only shared static state is SDKReporter.sCurrentOption and the EventDatabaseHelper
 * singleton.
 */
package com.volcengine.vegame.common.sdkreporter.cache

import com.volcengine.vegame.common.sdkreporter.EventTransmissionResult
import com.volcengine.vegame.common.sdkreporter.SDKReporter
import com.volcengine.vegame.common.sdkreporter.buffer.ChunkPool
import com.volcengine.vegame.common.sdkreporter.buffer.ChunkedBuffer
import com.volcengine.vegame.common.sdkreporter.d.EventGzipper
import com.volcengine.vegame.common.sdkreporter.persistence.EventDatabaseHelper
import com.volcengine.vegame.common.sdkreporter.transmission.ConnectionResult
import com.volcengine.vegame.common.sdkreporter.transmission.NetworkTransmitter
import com.volcengine.vegame.common.sdkreporter.transmission.NetworkTransmitter.TransmitterState
import java.net.URI
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReporterRulesTest {
    @Before
    fun options() {
        // sCurrentOption is static, so it is set here only when no earlier test has set it.
        if (SDKReporter.sCurrentOption == null) {
            SDKReporter.sCurrentOption = SDKReporter.Options(0, "101", RuntimeEnvironment.getApplication())
        }
        EventDatabaseHelper.instance = null
    }

    /**
     * A deterministic byte pattern, so any slice can be rebuilt with copyOfRange for comparison.
     */
    private fun bytes(n: Int) = ByteArray(n) { (it % 251).toByte() }

    @Test
    fun chunkedBufferSplitsGreedilyAndCopiesBothWays() {
        val buffer = ChunkedBuffer()
        buffer.setContent(0, bytes(1000))
        // Splitting 1000 bytes greedily, 512+256+128+64+32 = 992 leaves 8, so exactly these six
        // sizes hold a chunk.
        assertEquals(listOf(512, 256, 128, 64, 32, 8), ChunkedBuffer.CHUNK_SIZES.reversed().filter { buffer.chunkLists.get(it).isNotEmpty() })
        // Offset 900 lies 4 bytes past 896, where the 128-byte chunk ends, so it falls inside the
        // 64-byte chunk; offset 1000 is past the end and gives null.
        assertArrayEquals(intArrayOf(6, 0, 4), buffer.locateChunk(900))
        assertNull(buffer.locateChunk(1000))
        assertArrayEquals(bytes(1000), buffer.toByteArray())
        val out = ByteArray(300)
        // A last argument of 1 copies from the buffer into out, and 0 copies the array into the
        // buffer, as byte 799 reading 7 shows.
        buffer.copyData(out, 500, 300, 1)
        assertArrayEquals(bytes(1000).copyOfRange(500, 800), out)
        buffer.copyData(ByteArray(300) { 7 }, 500, 300, 0)
        assertEquals(7.toByte(), buffer.toByteArray()[799])
        // A range running 100 bytes past the end is only expected not to throw.
        buffer.copyData(out, 900, 200, 1)
        buffer.reset()
        assertEquals(0, buffer.toByteArray().size)
    }

    @Test
    fun gzipperOutputGunzipsToTheInput() {
        val buffer = ChunkedBuffer()
        buffer.setContent(0, bytes(3000))
        // Compresses in place: the buffer afterwards holds gzip data that inflates back to the
        // 3000 input bytes.
        EventGzipper.compressEvents(buffer)
        assertArrayEquals(bytes(3000), GZIPInputStream(buffer.toByteArray().inputStream()).readBytes())
    }

    @Test
    fun poolCreatesUpToItsMaxAndKeepsNoMoreThanThat() {
        val pool = ChunkPool(2, 4)
        val a = pool.poll()
        val b = pool.poll()
        assertEquals(2, pool.currentObjectNum)
        a.data[0] = 9
        // Three chunks are pushed, one from another pool, yet the pool keeps 2, and the chunk
        // polled next reads 0 at index 0 though a held 9.
        pool.push(listOf(a, b, ChunkPool(1, 4).poll()))
        assertEquals(2, pool.size)
        assertEquals(0.toByte(), pool.poll().data[0])
    }

    @Test
    fun eventDataAppliesResultsOnlyWithOneTransmissionOutstanding() {
        val event = EventData("e", bytes(1000), EventData.EventType.EventType_Normal)
        val ok600 = EventTransmissionResult(EventTransmissionResult.ResultCode.SUCCESS, 600)
        // With transmissionCount still 0 a result is ignored and false is returned; one
        // outstanding transmission lets results apply.
        assertFalse(event.handleTransmissionResult(ok600))
        event.transmissionCount = 1
        // A 600-byte success of the 1000 gives status 1, and a further 500 gives status 3.
        assertTrue(event.handleTransmissionResult(ok600))
        assertEquals(1, event.status)
        assertTrue(event.handleTransmissionResult(EventTransmissionResult(EventTransmissionResult.ResultCode.SUCCESS, 500)))
        assertEquals(3, event.status)
        // ACK_TIMEOUT resets the sent bytes to 0 and the status to 1 and appends its code to
        // failedCodesStr; the next result is then refused.
        assertTrue(event.handleTransmissionResult(EventTransmissionResult(EventTransmissionResult.ResultCode.ACK_TIMEOUT, 0)))
        assertEquals(1, event.status)
        assertEquals(0, event.transmittedBytes)
        assertEquals("2,", event.failedCodesStr)
        assertFalse(event.handleTransmissionResult(ok600))
        // content may be null: the first success completes it
        val empty = EventData("e", null, EventData.EventType.EventType_Normal).apply { transmissionCount = 1 }
        assertTrue(empty.handleTransmissionResult(ok600))
        assertEquals(3, empty.status)
    }

    @Test
    fun seqIsWrittenIntoJsonContentOnlyWhenPositive() {
        val event = EventData("e", "{\"a\":1}".toByteArray(), EventData.EventType.EventType_Normal)
        // Seq 0 leaves the JSON untouched, while 7 is inserted as a seq field and copied into the
        // seqRecord priority.
        event.setSeq(0, true)
        assertEquals("{\"a\":1}", String(event.content))
        event.setSeq(7, true)
        assertEquals(7, JSONObject(String(event.content)).getInt("seq"))
        assertEquals(7, event.seqRecord.priority)
        // createDropReport returns null when its flag is false, and otherwise an event_drop_over
        // event with priority 9.
        assertNull(EventData.createDropReport(false, 1, JSONObject()))
        val drop = EventData.createDropReport(true, 3, JSONObject().put("normal_drop", 2))
        assertEquals("event_drop_over", JSONObject(String(drop.content)).getString("event_key"))
        assertEquals(9, drop.priority)
    }

    @Test
    fun persistenceRoundTripKeepsFieldsAndDeletes() {
        val store = SQLiteEventPersistence(RuntimeEnvironment.getApplication())
        store.init()
        val event = EventData("e", "{\"a\":1}".toByteArray(), EventData.EventType.EventType_Normal)
        event.priority = 9
        event.transmissionCount = 1
        event.failedCodes.add(EventTransmissionResult.ResultCode.SERVER_REJECTED)
        // The returned key must be positive, and it is set back on the event before the query by
        // uuid.
        val key = store.addOrUpdatePersistenceHolder(event)
        assertTrue(key > 0)
        event.primaryKey = key
        val back = store.queryEventDataInPersistence(event.uuid)
        assertEquals(event.uuid, back.uuid)
        assertEquals("e", back.eventName)
        assertEquals(9, back.priority)
        // failedCodes survives the store and load as a list.
        assertEquals(listOf(EventTransmissionResult.ResultCode.SERVER_REJECTED), back.failedCodes)
        assertEquals(1, store.queryAllEventDataInPersistence().size)
        store.removePersistenceHolder(key)
        assertEquals(0, store.queryAllEventDataInPersistence().size)
    }

    @Test
    fun dropInfoCountsHighPriorityApart() {
        val cache = EventDataLruCache(RuntimeEnvironment.getApplication())
        // Each priority counts as one dropped event: 9 as high, 5 and 1 as normal.
        for (priority in listOf(9, 5, 1)) {
            cache.updateDropEventMetric(EventData("e", bytes(1), EventData.EventType.EventType_Normal).apply { this.priority = priority })
        }
        assertEquals(1, cache.dropInfo.getInt("high_drop"))
        assertEquals(2, cache.dropInfo.getInt("normal_drop"))
        // resetDropInfo returns the 3 drops counted and sets normal_drop back to 0.
        assertEquals(3, cache.resetDropInfo())
        assertEquals(0, cache.dropInfo.getInt("normal_drop"))
    }

    @Test
    fun transmitterStatesFollowTheirRules() {
        var result = ConnectionResult.ResultCode.UNKNOWN_HOST
        // The stub answers connect with whatever code result holds, so the test can switch between
        // failure and success.
        val transmitter = object : NetworkTransmitter() {
            override fun onConnect(address: URI?, extra: MutableMap<String, String>?) = ConnectionResult(result)
            override fun onDisConnect() {}
            override fun transmitEventDataAsync(data: ChunkedBuffer?, extra: MutableMap<String, String>?) {}
        }
        assertEquals(ConnectionResult.ResultCode.UNKNOWN_HOST, transmitter.connect().code)
        assertEquals(TransmitterState.IDLE, transmitter.currentState)
        // A failed connect stays IDLE, and Transmittable cannot be reached from there.
        assertFalse(transmitter.switchState(TransmitterState.Transmittable))
        result = ConnectionResult.ResultCode.SUCCESS
        assertEquals(ConnectionResult.ResultCode.SUCCESS, transmitter.connect().code)
        assertEquals(TransmitterState.Connected, transmitter.currentState)
        assertEquals(ConnectionResult.ResultCode.SUCCESS, transmitter.connect().code)
        val heard = mutableListOf<TransmitterState>()
        repeat(2) {
            transmitter.addNetworkMsgReceiver(object : NetworkTransmitter.NetworkMsgReceiver {
                override fun onStateChange(old: TransmitterState, current: TransmitterState) { heard.add(current) }
            })
        }
        // Connected to Preprocessing to Transmittable is the allowed path; going back to
        // Preprocessing is refused, and disconnect returns to IDLE.
        assertTrue(transmitter.switchState(TransmitterState.Preprocessing))
        assertTrue(transmitter.switchState(TransmitterState.Transmittable))
        // every receiver hears each change
        assertEquals(listOf(TransmitterState.Preprocessing, TransmitterState.Preprocessing, TransmitterState.Transmittable, TransmitterState.Transmittable), heard)
        assertFalse(transmitter.switchState(TransmitterState.Preprocessing))
        transmitter.disconnect()
        assertEquals(TransmitterState.IDLE, transmitter.currentState)
    }
}
