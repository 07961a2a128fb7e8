// Stand-in for the report server (a server that cannot be had here): a small WebSocket server on
// 127.0.0.1 speaking the reporter's wire format (see SDKReporter). It gunzips each message, unpacks
// the frame, acknowledges it, records the event and prints it.
package reportserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Stub: each binary frame is read big-endian as a 2-byte type, a 16-byte uuid, a 4-byte sequence
 * number and UTF-8 JSON. Type 1 is named handshake, others by event_key. The 21-byte reply echoes
 * the uuid, a zero byte and the content length. Bad frames are logged with no reply, and text
 * messages are ignored.
 */
public class ReportServer extends WebSocketServer {
    /** One received frame. */
    public static final class Event {
        public final short type;
        public final String name;
        public final int seq;
        public final String json;

        Event(short type, String name, int seq, String json) {
            this.type = type;
            this.name = name;
            this.seq = seq;
            this.json = json;
        }
    }

    public final List<Event> received = new CopyOnWriteArrayList<>();

    public ReportServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        try {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            ByteBuffer frame = ByteBuffer.wrap(new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes());
            short type = frame.getShort();
            long most = frame.getLong();
            long least = frame.getLong();
            int seq = frame.getInt();
            byte[] content = new byte[frame.remaining()];
            frame.get(content);
            String json = new String(content, StandardCharsets.UTF_8);
            String name = type == 1 ? "handshake" : new JSONObject(json).optString("event_key", "event");
            received.add(new Event(type, name, seq, json));
            System.out.println("report server: got " + name + " type " + type + " seq " + seq + " " + json);
            // acknowledgement: uuid, ResultCode 0 (success), content bytes received
            conn.send(ByteBuffer.allocate(21).putLong(most).putLong(least).put((byte) 0).putInt(content.length).array());
        } catch (IOException | RuntimeException | org.json.JSONException e) {
            System.out.println("report server: bad frame: " + e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("report server: connection from " + conn.getRemoteSocketAddress() + " to " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("report server: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("report server: listening on " + getAddress());
    }
}
