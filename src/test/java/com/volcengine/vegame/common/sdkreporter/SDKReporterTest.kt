/*
 * Runs SDKReporter end to end against a local ReportServer. setUp points the report host property
 * at a free port and waits until the first MonitorService has created the reporter. Each test then
 * reports categories through the monitor service and waits for the server's received list and the
 * SQLite event table to reach the expected state.
 */
package com.volcengine.vegame.common.sdkreporter

import android.app.Application
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.volcengine.common.SDKContext
import com.volcengine.vegame.common.sdkreporter.persistence.EventDatabaseHelper
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reportserver.ReportServer
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
class SDKReporterTest {
    private lateinit var app: Application
    private var port = 0
    private var server: ReportServer? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Dropping the cached helper instance makes this test open the database afresh.
        EventDatabaseHelper.instance = null
        SDKContext.init(app)
        // Binding port 0 and closing it yields a port that was free a moment ago; a server starts
        // on it only when a test asks for one.
        port = ServerSocket(0).use { it.localPort }
        System.setProperty("bytedance.http.host.report.example", "ws://127.0.0.1:$port")
        // the first MonitorService loads CommonInfoMonitor, whose static init creates the reporter
        SDKContext.getMonitorService()
        waitFor { SDKReporter.sCurrentOption != null }
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun startServer() = ReportServer(port).also {
        it.start()
        server = it
        // start may return before the socket listens, so connecting is retried until it succeeds.
        waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    private fun create(maxStoreMB: Int = 10) =
        SDKReporter.create(SDKReporter.Options(0, "101", app).apply { maxPersistenceCacheSize = maxStoreMB })

    private fun report(name: String) = SDKContext.getMonitorService().reportCategory(name, mapOf("k" to 1))

    /**
     * Counts rows straight from the SQLite file, and gives -1 when the file cannot be opened yet.
     */
    private fun rows() = runCatching {
        SQLiteDatabase.openDatabase(app.getDatabasePath("cp_cg_event_report.db").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { DatabaseUtils.queryNumEntries(it, EventDatabaseHelper.tableName(4)) }
    }.getOrDefault(-1L)

    private fun received(name: String) = server!!.received.filter { it.name == name }

    @Test
    fun eventIsStoredSentWithCommonHeadersAndRemovedOnAck() {
        val server = startServer()
        create()
        report("event_one")
        waitFor { received("event_one").isNotEmpty() }
        val json = JSONObject(received("event_one").single().json)
        assertEquals("Android", json.getString("os"))
        assertEquals("101", json.getString("aid"))
        assertEquals(1, json.getJSONObject("category").getInt("k"))
        // The first message the server gets is the handshake, before any event.
        assertEquals("handshake", server.received.first().name)
        waitFor { rows() == 0L }
    }

    @Test
    fun withoutServerEventsStayStoredAndAreSentAfterRestart() {
        create()
        report("event_kept")
        report("event_kept")
        // With no server, both reports stay in the table; a second create after the server starts
        // sends them with seq 1 and 2.
        waitFor { rows() == 2L }
        startServer()
        create()
        waitFor { received("event_kept").size == 2 }
        assertEquals(listOf(1, 2), received("event_kept").map { it.seq })
        waitFor { rows() == 0L }
    }

    @Test
    fun storePastItsLimitIsTrimmedAndADropReportSent() {
        startServer()
        // A 0 MB store limit trims the new event, so a drop report counts it as normal_drop
        // instead of sending it.
        create(maxStoreMB = 0)
        report("event_trimmed")
        waitFor { received("event_report_drop").isNotEmpty() }
        val drop = JSONObject(received("event_report_drop").single().json)
        assertEquals(1, drop.getInt("normal_drop"))
        assertEquals(0, drop.getInt("high_drop"))
        // The pause leaves room for a late send of the trimmed event before asserting that it
        // never came.
        Thread.sleep(300)
        assertTrue(received("event_trimmed").isEmpty())
    }
}
