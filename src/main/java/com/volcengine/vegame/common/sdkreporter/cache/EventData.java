package com.volcengine.vegame.common.sdkreporter.cache;

import com.volcengine.vegame.common.sdkreporter.EventTransmissionResult;
import com.volcengine.vegame.common.sdkreporter.SDKReporter;
import com.volcengine.vegame.common.sdkreporter.persistence.EventRecord;
import com.volcengine.vegame.common.sdkreporter.persistence.UniqueId;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * represents one event to be transmitted
 * and keeps its transmission state.
 */
public final class EventData {
    // global shared buffer.
    public static final ByteBuffer sharedBuffer = ByteBuffer.allocate(1024 * SDKReporter.sCurrentOption.splitProtocolDataSize);

    /**
     * Persisted by ordinal, not by code. New constants must go after the existing ones to keep
     * stored rows mapping to the same type. EventType_UnSupport is the fallback when a stored
     * ordinal cannot be read.
     */
    public enum EventType {
        // handshake report.
        EventType_HandShake ((short) 0x01),

        EventType_Report((short)0x02),

        EventType_Normal((short) 0xC9),

        EventType_UnSupport((short) -1);

        public final short code;
        /**
         * Arguments are shorts widened to int and narrowed back here, so each code keeps its
         * value.
         */
        EventType(int i) {
            code = (short) i;
        }
    }

    public final String eventName;
    public byte[] content; // null is allowed
    public final EventType type;

    // persistence primary key.
    public long primaryKey = -1;

    public int priority = 5;

    public int status = 1;
    public boolean retryPending = true;
    public int transmittedBytes = 0;

    // just increase when the event
    // is transmitted and receive a positive result.
    public short successCount = 0;
    /**
     * The number of transmissions currently outstanding is transmissionCount - failedCodes.size().
     */
    public int transmissionCount = 0;
    public ArrayList<EventTransmissionResult.ResultCode> failedCodes = new ArrayList<>();

    public final UniqueId uuid;

    public EventRecord seqRecord;

    /**
     * Used for new events, which get a new UniqueId. The other constructor restores a stored event
     * under its saved id.
     */
    public EventData(String eventName, byte[] content, EventType type) {
        System.currentTimeMillis();
        this.uuid = new UniqueId();
        this.eventName = eventName;
        this.content = content;
        this.type = type;
    }

    public EventData(UniqueId uuid, String eventName, byte[] content, EventType type) {
        System.currentTimeMillis();
        this.uuid = uuid;
        this.eventName = eventName;
        this.content = content;
        this.type = type;
    }

    public final byte[] getContent() {
        return content;
    }

    public final int getContentBits() {
        if (content == null) return 0;
        else return content.length * 8;
    }

    public final String getEventName() {
        return eventName;
    }

    public final EventType getType() {
        return type;
    }

    public final EventRecord getSeqRecord() {
        if (seqRecord == null) {
            // Sized once, from the content length at first call. 100 content bytes give 800 bits.
            // A later content rewrite by setSeq does not resize the record.
            seqRecord = new EventRecord(getContentBits());

            seqRecord.uuid = uuid;
        }
        return seqRecord;
    }

    public final int getPriority() {
        return priority;
    }

    public final int getTransmissionCount() {
        return transmissionCount;
    }

    public final String getFailedCodesStr() {
        // Writes each code's ordinal followed by ','. Codes [0, 4] give "0,4,", and an empty list
        // gives "", matching the parser in SQLiteEventPersistence.
        if (failedCodes.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (EventTransmissionResult.ResultCode code : failedCodes) {
            sb.append(code.ordinal());
            sb.append(",");
        }

        return sb.toString();
    }

    public final UniqueId getUuid() {
        return uuid;
    }

    /**
     * applies a transmission result to the event,
     * returns whether exactly one transmission of it was outstanding.
     */
    public final boolean handleTransmissionResult(EventTransmissionResult result) {
        // A result is applied only when exactly one transmission is outstanding. transmissionCount
        // 3 with 2 failed codes gives 1, so the result is applied; 0 or 2 outstanding ignores it.
        boolean transmitDone = (transmissionCount - failedCodes.size()) == 1;
        if (transmitDone) {
            // received a new transmission result of the event.
            if (result.RESULT_CODE == EventTransmissionResult.ResultCode.SUCCESS) {
                successCount++;

                transmittedBytes += result.TRANSMITTED_EVENT_LEN_IN_BYTE;

                // Bytes add up across successful results. 600 then 500 against 1000 content bytes
                // marks the event complete (status 3) on the second result; null content is
                // complete on its first.
                if (content == null || transmittedBytes >= content.length) {
                    // the whole content has been transmitted.
                    status = 3;

                    System.currentTimeMillis();
                }
            }
            else {
                // reset status and wait later transmission.
                status = 1;
                // Recording the failure raises failedCodes.size(), which brings the outstanding
                // count back to 0 until another transmission is counted.
                failedCodes.add(result.RESULT_CODE);

                // reset the related fields if the transmission fails.
                transmittedBytes = 0;
                successCount = 0;
                System.currentTimeMillis();

                retryPending = true;
            }
        }

        return transmitDone;
    }

    public final void setSeq(int seq, boolean updateContent) {
        // Only positive sequence numbers are applied.
        if (seq <= 0) return;

        try {
            // Content is rewritten only if it parses as JSON. Otherwise the exception leaves it
            // unchanged, and the seq record still gets the sequence number.
            if (updateContent && null != content && content.length > 0) {
                String payload = new String(content);
                JSONObject obj = new JSONObject(payload);
                obj.put("seq", seq);
                content = obj.toString().getBytes();
            }
        } catch (Throwable throwable) {
            // Nothing to do.
        }

        EventRecord seqRecord = getSeqRecord();
        if (null != seqRecord) {
            seqRecord.priority = seq;
        }
    }

    // create a drop event
    public static EventData createDropReport(boolean dropOver, int seq, JSONObject jo) {
        EventData eventData = null;
        // Returns null for a null or empty JSON object.
        if (null == jo || jo.length() == 0) return eventData;

        String eventKey = "event_report_drop";
        if (dropOver) eventKey = "event_drop_over";

        try {
            // Adds fields to the caller's object itself, so jo also carries them afterwards.
            jo.put("aid", SDKReporter.sCurrentOption.aid)
                    .put("event_key", eventKey)
                    .put("seq", seq)
                    .put("report_version", 10013);

            byte[] content = jo.toString().getBytes();

            eventData = new EventData(eventKey, content, EventType.EventType_Report);
            // false, because jo already holds "seq" and content needs no rewrite.
            eventData.setSeq(seq, false);

            eventData.priority = 9;

        } catch (Throwable throwable) {
            // Nothing to do.
        }

        return eventData;
    }

}
