/*
 * Runs the SSE request module against a local JDK HttpServer on a free port. Its routes return an
 * event stream, line-by-line JSON, 404 and 500 errors, and an echo of the method, the X-Token
 * header and the body. RequestSSEByJs reports each received line to success, an error status to
 * fail, and the request id to complete. The request helper blocks until complete fires once and
 * returns that id. The stop test adds a raw socket server that holds its connection open on a
 * latch, and stopServer releases the latch so that thread ends even if a test fails first.
 */
package uts.sdk.modules.liang2uvSse

import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Calls
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
class SseTest {
    private lateinit var server: HttpServer
    private val success = Calls()
    private val fail = Calls()
    private val complete = Calls()
    /**
     * This latch is released in the stop test once its reader has stopped, and again in
     * stopServer.
     */
    private val serverGoesOn = java.util.concurrent.CountDownLatch(1)

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (status, type, body) = when (ex.requestURI.path) {
                "/events" -> Triple(200, "text/event-stream", "data: one\n\n   \ndata: two\n")
                "/json" -> Triple(200, "application/json; charset=utf-8", "{\"n\":1}\nnot json\n")
                "/missing" -> Triple(404, "application/json", "{\"error\":\n\"gone\"}")
                "/broken" -> Triple(500, "text/plain", "oops\nagain")
                else -> Triple(200, "application/json", JSON.stringify(mapOf(
                    "method" to ex.requestMethod, "token" to ex.requestHeaders.getFirst("X-Token"),
                    "body" to ex.requestBody.readBytes().decodeToString())))
            }
            ex.responseHeaders.add("Content-Type", type)
            // A length of 0 makes the JDK server send the body chunked, so the client reads until
            // the body ends.
            ex.sendResponseHeaders(status, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        serverGoesOn.countDown()
        server.stop(0)
    }

    /**
     * headers and body are passed as JSON strings and turned into objects, and complete's single
     * argument is the request id.
     */
    private fun request(path: String, method: String = "GET", body: String? = null, headers: String? = null): String {
        RequestSSEByJs(RequestSSEOptionsJSONObject().also {
            it.url = "http://127.0.0.1:${server.address.port}$path"
            it.method = method
            it.body = body?.let { b -> JSON.parseObject(b) }
            it.headers = headers?.let { h -> JSON.parseObject(h) }
            it.success = success
            it.fail = fail
            it.complete = complete
        })
        waitFor { complete.all.isNotEmpty() }
        return complete.firsts().single() as String
    }

    /**
     * Returns the data field of each RequestResult the callback received, in order.
     */
    private fun data(calls: Calls) = calls.firsts().map { (it as RequestResult).data }

    @Test
    fun eventStreamGivesOneSuccessPerNonBlankLineThenComplete() {
        val id = request("/events")
        // The blank and whitespace-only lines between the two events produce no success call.
        assertEquals(listOf("data: one", "data: two"), data(success))
        assertEquals(200, (success.firsts()[0] as RequestResult).code)
        // The id passed to complete must be 36 characters long.
        assertEquals(36, id.length)
        assertEquals(emptyList<Any?>(), fail.all)
    }

    @Test
    fun jsonResponseParsesEachLineAndFallsBackToText() {
        request("/json")
        // {"n":1} parses into an object, while "not json" fails to parse and comes through as a
        // plain string.
        val (obj, text) = data(success)
        assertEquals(1, (obj as UTSJSONObject)["n"])
        assertEquals("not json", text)
    }

    @Test
    fun errorStatusGivesFailWithStatusAndBody() {
        request("/missing")
        val missing = fail.firsts().single() as RequestResult
        assertEquals(404, missing.code)
        // The 404 body spans two lines yet parses as one object, so an error body is read whole
        // before parsing.
        assertEquals("gone", (missing.data as UTSJSONObject)["error"])
        fail.all.clear()
        complete.all.clear()
        request("/broken")
        assertEquals(500, (fail.firsts().single() as RequestResult).code)
        // The 500 body "oops\nagain" comes back as "oopsagain", with its lines joined by nothing.
        assertEquals("oopsagain", data(fail).single())
        assertEquals(emptyList<Any?>(), success.all)
    }

    @Test
    fun postSendsBodyJsonAndHeaders() {
        // The lowercase method reaches the server as POST, and the body arrives as its JSON text.
        request("/echo", "post", "{\"q\":\"hi\"}", "{\"X-Token\":\"abc\"}")
        val echo = data(success).single() as UTSJSONObject
        assertEquals("POST", echo["method"])
        assertEquals("abc", echo["token"])
        assertEquals("{\"q\":\"hi\"}", echo["body"])
    }

    @Test
    fun stopReleasesTheRequest() {
        val id = request("/events")
        waitFor { getGlobalMap().get(id) != null }
        // Stopping removes the request's entry from the global map.
        RequestStopByJs(id)
        assertFalse(getGlobalMap().containsKey(id))
        // a stream the server keeps open: stop ends its reader, and no callback comes after it
        val before = getGlobalMap().keys.toSet()
        success.all.clear()
        complete.all.clear()
        // an HTTP/1.0 stream without a length, open until the server goes on
        val open = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            open.accept().use { s ->
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nfirst\n".toByteArray())
                serverGoesOn.await()
                // The client may already have closed the socket, so a failed write is ignored.
                runCatching { s.getOutputStream().write("second\n".toByteArray()) }
            }
        }
        RequestSSEByJs(RequestSSEOptionsJSONObject().also {
            it.url = "http://127.0.0.1:${open.localPort}/"
            it.method = "GET"
            it.success = success
            it.fail = fail
            it.complete = complete
        })
        waitFor { success.all.isNotEmpty() }
        val id2 = (getGlobalMap().keys - before).single()
        // The reader thread is taken before stopping, because stopping removes the entry.
        val reader = getGlobalMap().get(id2)!!.runThread!!
        RequestStopByJs(id2)
        // Stop must have ended the reader thread by the time it returns.
        assertFalse(reader.isAlive)
        serverGoesOn.countDown()
        // Gives any late "second" line time to arrive, so a callback after stop would show up in
        // the checks below.
        Thread.sleep(300)
        assertEquals(listOf("first"), data(success))
        assertEquals(emptyList<Any?>(), fail.all + complete.all)
        open.close()
    }
}
