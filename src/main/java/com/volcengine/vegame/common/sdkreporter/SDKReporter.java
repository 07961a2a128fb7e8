/*
 * Every change to the reporter's static state runs as a task on the single WORKER thread; network
 * callbacks and connection results are posted back to it. pushEvent and create lead to pump, which
 * either starts connect or drains the queue through transmit. connect sends a handshake, and the
 * handshake's ack in onAck makes the transmitter Transmittable and calls pump again. Every other
 * ack, a 10 s timeout, or the transmitter reaching IDLE ends in onResult, which removes the event
 * from the store or queues it again.
 */
package com.volcengine.vegame.common.sdkreporter;

import android.content.Context;

import com.volcengine.vegame.common.sdkreporter.buffer.ChunkedBuffer;
import com.volcengine.vegame.common.sdkreporter.cache.EventData;
import com.volcengine.vegame.common.sdkreporter.cache.EventDataQueueController;
import com.volcengine.vegame.common.sdkreporter.d.EventGzipper;
import com.volcengine.vegame.common.sdkreporter.persistence.UniqueId;
import com.volcengine.vegame.common.sdkreporter.transmission.ConnectionResult;
import com.volcengine.vegame.common.sdkreporter.transmission.NetworkTransmitter;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports SDK events. A pushed event is queued and stored in SQLite by EventDataQueueController,
 * sent gzip-compressed over the report WebSocket, and removed from the store once the server
 * acknowledges it; without a server it stays stored and is loaded again by the next create().
 * One worker thread owns the controller; connecting (which may wait 30 s) has a thread of its own.
 * <p>
 * Wire format, one binary WebSocket message per event, the handshake first:
 * client to server: gzip of [type code: short][uuid: 16 bytes][seq: int][content: UTF-8 JSON, the
 * event's name in "event_key"];
 * server to client: [uuid: 16 bytes][ResultCode ordinal: byte][content bytes received: int].
 */
public final class SDKReporter {
    private static final String TAG = "SDKReporter";
    /**
     * An event with no ack within 10 s is handled as ACK_TIMEOUT and queued again.
     */
    private static final long ACK_TIMEOUT_MS = 10_000;
    private static final long PERSISTENCE_DELAY_MS = 500;

    public static final class Options {
        public final int env;
        public final String aid;
        public final Context context;
        /** Seconds with nothing to send before the connection is closed. */
        public int NETWORK_TRANSMITTER_IDLE_DURATION = 60;
        /** The largest protocol packet, in KB. */
        public int splitProtocolDataSize = 64;
        /** The largest store, in MB, before the oldest events are dropped. */
        public int maxPersistenceCacheSize = 10;

        public Options(int env, String aid, Context context) {
            this.env = env;
            this.aid = aid;
            this.context = context;
        }
    }

    /** Set by create() before any EventData is made (EventData sizes its buffer from it). */
    public static volatile Options sCurrentOption;

    /**
     * Daemon threads, so queued reporter work does not keep the JVM from exiting.
     */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, TAG));
    /**
     * connect blocks, so it runs here instead of on WORKER, and pushes and acks keep running
     * meanwhile.
     */
    private static final ExecutorService CONNECTOR = Executors.newSingleThreadExecutor(r -> daemon(r, TAG + "-connect"));
    /**
     * One buffer reused for every send: transmit fills, compresses, sends and resets it on WORKER.
     */
    private static final ChunkedBuffer BUFFER = new ChunkedBuffer();
    private static final NetworkTransmitter.NetworkMsgReceiver RECEIVER = new NetworkTransmitter.NetworkMsgReceiver() {
        @Override
        public void onReceiveMsg(byte[] msg) {
            // Acks are handed to WORKER so that IN_FLIGHT and the controller are touched from one
            // thread.
            WORKER.execute(() -> onAck(msg));
        }

        @Override
        public void onStateChange(NetworkTransmitter.TransmitterState oldState, NetworkTransmitter.TransmitterState newState) {
            // On IDLE, events still waiting for an ack are failed at once instead of each waiting
            // for its 10 s timeout.
            if (newState == NetworkTransmitter.TransmitterState.IDLE) {
                WORKER.execute(SDKReporter::failInFlight);
            }
        }
    };

    // owned by the worker thread
    private static EventDataQueueController sController;
    private static NetworkTransmitter sTransmitter;
    private static UniqueId sHandshakeId;
    /**
     * True from connect until its result reaches WORKER, so a pump in between does not start a
     * second connection.
     */
    private static boolean sConnecting;
    /**
     * Time of the last drain; disconnectIfIdle measures idleness from it.
     */
    private static long sLastActive;
    /**
     * Events sent but not yet resolved, keyed by uuid. An entry leaves on ack, timeout, IDLE or an
     * oversize drop, whichever comes first, and the later ones find nothing.
     */
    private static final Map<UniqueId, EventData> IN_FLIGHT = new HashMap<>();
    /**
     * Pushes that run before the first create are held here as closures; that create runs them.
     */
    private static final List<Runnable> PUSHED_BEFORE_CREATE = new ArrayList<>();

    private SDKReporter() {
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * Starts the reporter, or starts it over (stored events are loaded again and renumbered).
     */
    public static boolean create(Options options) {
        // Runs on WORKER, so create returns true before the controller exists. Pushes submitted
        // earlier still find a null controller and are held for this task.
        WORKER.execute(() -> {
            sCurrentOption = options;
            // A second create tears down the old controller and connection. Clearing IN_FLIGHT
            // makes old acks and timeouts find nothing, and connect ignores a result for the old
            // transmitter.
            if (sController != null) {
                sController.destroy();
                sTransmitter.disconnect();
                IN_FLIGHT.clear();
                sConnecting = false;
            }
            sController = new EventDataQueueController(options.context);
            sController.initIfNeed();
            sTransmitter = NetworkTransmitter.createTransmitter();
            LogUtils.i(TAG, "created; " + sController.getPendingEventDataNum() + " stored events loaded");
            // Held pushes run against the new controller before pump, so they are stored and
            // numbered like any other push.
            for (Runnable push : PUSHED_BEFORE_CREATE) {
                push.run();
            }
            PUSHED_BEFORE_CREATE.clear();
            pump();
        });
        return true;
    }

    /**
     * Queues an event; 9 is the highest priority. May come before create().
     */
    public static void pushEvent(String eventName, JSONObject json, int priority) {
        byte[] content;
        try {
            // the name travels in the content, as "event_key" does in drop reports
            content = new JSONObject(json.toString()).put("event_key", eventName).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            LogUtils.e(TAG, "pushEvent " + eventName, e);
            return;
        }
        WORKER.execute(() -> {
            Runnable push = () -> {
                EventData eventData = new EventData(eventName, content, EventData.EventType.EventType_Normal);
                eventData.priority = priority;
                // Sequence ids are taken on WORKER, in the order the pushes run there.
                eventData.setSeq(sController.getSequenceId(), true);
                sController.enqueueEventData(eventData);
                // Called now and again after PERSISTENCE_DELAY_MS; either call may queue a drop
                // report.
                updatePersistence();
                WORKER.schedule(SDKReporter::updatePersistence, PERSISTENCE_DELAY_MS, TimeUnit.MILLISECONDS);
                LogUtils.i(TAG, "queued " + eventName + " seq " + eventData.getSeqRecord().priority
                        + (eventData.primaryKey > 0 ? ", stored as row " + eventData.primaryKey : ""));
            };
            if (sController == null) {
                PUSHED_BEFORE_CREATE.add(push);
                return;
            }
            push.run();
            pump();
        });
    }

    private static void updatePersistence() {
        sController.updatePersistenceIfNeed();
        JSONObject dropInfo = sController.getDropInfo();
        // Returns early when nothing was dropped. For example, high_drop 3 with normal_drop 0
        // queues a report, while 0 and 0 do not.
        if (dropInfo == null || dropInfo.optInt("high_drop") + dropInfo.optInt("normal_drop") == 0) {
            return;
        }
        EventData report = EventData.createDropReport(false, sController.getSequenceId(), dropInfo);
        // The counters are reset before the report is queued, so a later call does not report the
        // same drops again.
        sController.resetDropInfo();
        if (report != null) {
            sController.enqueueEventData(report);
            LogUtils.i(TAG, "store trimmed; drop report queued: " + dropInfo);
            pump();
        }
    }

    /** Sends what is queued, connecting first when needed. */
    private static void pump() {
        // An empty queue opens no connection.
        if (sController == null || !sController.hasPendingEventData()) {
            return;
        }
        // When not connected or still handshaking, pump connects instead; the handshake's ack
        // calls pump again.
        if (sTransmitter.getCurrentState() != NetworkTransmitter.TransmitterState.Transmittable) {
            connect();
            return;
        }
        EventData eventData;
        // Drains the whole queue. Each event gets its own timeout task, which does nothing if the
        // ack came first, because onResult then finds no IN_FLIGHT entry.
        while ((eventData = sController.dequeueEventData()) != null) {
            eventData.transmissionCount++;
            // Added before transmit so that an oversize drop inside transmit can remove it again.
            IN_FLIGHT.put(eventData.uuid, eventData);
            transmit(eventData);
            UniqueId uuid = eventData.uuid;
            WORKER.schedule(() -> onResult(uuid, new EventTransmissionResult(EventTransmissionResult.ResultCode.ACK_TIMEOUT, 0)),
                    ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            LogUtils.i(TAG, "sent " + eventData.eventName + " seq " + eventData.getSeqRecord().priority);
        }
        // Each drain restarts the idle clock and schedules a check one idle period later. Checks
        // scheduled by earlier drains then see too little idle time and do nothing.
        sLastActive = System.currentTimeMillis();
        WORKER.schedule(SDKReporter::disconnectIfIdle, sCurrentOption.NETWORK_TRANSMITTER_IDLE_DURATION, TimeUnit.SECONDS);
    }

    private static void connect() {
        if (sConnecting) {
            return;
        }
        sConnecting = true;
        // Captured so that a result arriving after create has replaced the transmitter is ignored.
        NetworkTransmitter transmitter = sTransmitter;
        CONNECTOR.execute(() -> {
            transmitter.addNetworkMsgReceiver(RECEIVER);
            ConnectionResult result = transmitter.connect();
            WORKER.execute(() -> {
                if (transmitter != sTransmitter) {
                    return;
                }
                sConnecting = false;
                // A failed connection leaves the queue untouched; the next pump, for example from
                // a push, tries again.
                if (result.code != ConnectionResult.ResultCode.SUCCESS) {
                    LogUtils.i(TAG, "no connection (" + result.code + "); events stay stored");
                    return;
                }
                // The handshake goes out in the Preprocessing state; the handshake's ack in onAck
                // switches to Transmittable.
                transmitter.switchState(NetworkTransmitter.TransmitterState.Preprocessing);
                // The handshake carries the aid and is never put in IN_FLIGHT, so it has no
                // timeout task.
                EventData handshake = new EventData("handshake", ("{\"aid\":\"" + sCurrentOption.aid + "\"}").getBytes(StandardCharsets.UTF_8),
                        EventData.EventType.EventType_HandShake);
                // Kept so that onAck can tell the handshake's ack from event acks.
                sHandshakeId = handshake.uuid;
                transmit(handshake);
            });
        });
    }

    /** Frames the event in the shared buffer, gzips it and sends it. */
    private static void transmit(EventData eventData) {
        ByteBuffer frame = EventData.sharedBuffer;
        frame.clear();
        try {
            // The header is 22 bytes (2 for the type, 16 for the uuid, 4 for the seq), so 100
            // bytes of JSON make a 122-byte frame before gzip. An overflow means the frame is
            // larger than EventData.sharedBuffer, and the event is dropped instead of sent.
            frame.putShort(eventData.type.code).put(eventData.uuid.toBytes()).putInt(eventData.getSeqRecord().priority).put(eventData.content);
        } catch (BufferOverflowException e) {
            LogUtils.e(TAG, eventData.eventName + " is larger than " + sCurrentOption.splitProtocolDataSize + " KB; dropped");
            IN_FLIGHT.remove(eventData.uuid);
            sController.dropEvent(eventData);
            return;
        }
        // Only the bytes written are copied, so bytes left over from a longer earlier frame are
        // not sent.
        BUFFER.setContent(frame.position(), Arrays.copyOf(frame.array(), frame.position()));
        EventGzipper.compressEvents(BUFFER);
        sTransmitter.transmitEventDataAsync(BUFFER, null);
        // Reset so the next transmit starts from an empty buffer.
        BUFFER.reset();
    }

    private static void onAck(byte[] msg) {
        // 16 uuid bytes + 1 code byte + 4 length bytes = 21; shorter messages are ignored.
        if (msg.length < 21) {
            return;
        }
        ByteBuffer ack = ByteBuffer.wrap(msg);
        // The uuid is read as two big-endian longs, ByteBuffer's default order.
        UniqueId uuid = new UniqueId(ack.getLong(), ack.getLong());
        EventTransmissionResult.ResultCode code = EventTransmissionResult.ResultCode.values()[ack.get()];
        // The handshake's ack makes the transmitter Transmittable whatever its code byte is, then
        // sends what queued up while connecting.
        if (uuid.equals(sHandshakeId)) {
            sTransmitter.switchState(NetworkTransmitter.TransmitterState.Transmittable);
            pump();
            return;
        }
        onResult(uuid, new EventTransmissionResult(code, ack.getInt()));
    }

    private static void onResult(UniqueId uuid, EventTransmissionResult result) {
        // Removing first makes each event's outcome count once: a late timeout or a duplicate ack
        // finds null and returns.
        EventData eventData = IN_FLIGHT.remove(uuid);
        if (eventData == null || sController == null) {
            return;
        }
        eventData.handleTransmissionResult(result);
        // Events that are not removed are queued again but not sent from here; they wait for the
        // next pump.
        if (eventData.status == 3) {
            sController.removePersistence(eventData);
            LogUtils.i(TAG, "acknowledged " + eventData.eventName + " seq " + eventData.getSeqRecord().priority + "; removed from the store");
        } else {
            LogUtils.i(TAG, eventData.eventName + " not delivered (" + result.RESULT_CODE + "); queued again");
            sController.enqueueEventData(eventData);
            updatePersistence();
        }
    }

    private static void failInFlight() {
        // Iterates over a copy of the keys because onResult removes entries from IN_FLIGHT during
        // the loop.
        for (UniqueId uuid : new ArrayList<>(IN_FLIGHT.keySet())) {
            onResult(uuid, new EventTransmissionResult(EventTransmissionResult.ResultCode.ACK_TIMEOUT, 0));
        }
    }

    private static void disconnectIfIdle() {
        long idle = System.currentTimeMillis() - sLastActive;
        // With the default 60 s, drains at 0 s and 30 s make the check at 60 s see 30 s idle and
        // return; the check at 90 s disconnects if nothing is queued or in flight.
        if (IN_FLIGHT.isEmpty() && !sController.hasPendingEventData()
                && idle >= TimeUnit.SECONDS.toMillis(sCurrentOption.NETWORK_TRANSMITTER_IDLE_DURATION)) {
            LogUtils.i(TAG, "idle; disconnecting");
            sTransmitter.disconnect();
        }
    }
}
