package com.volcengine.vegame.common.sdkreporter;

/**
 * The server's answer to one transmission of an event.
 */
public final class EventTransmissionResult {
    /**
     * Stored in SQLite by ordinal: new codes go after the existing ones.
     */
    public enum ResultCode {
        SUCCESS, // the server received the event
        SERVER_REJECTED, // the server answered with a failure
        ACK_TIMEOUT, // no answer in time, or the connection was lost
    }

    public final ResultCode RESULT_CODE;
    public final int TRANSMITTED_EVENT_LEN_IN_BYTE;

    public EventTransmissionResult(ResultCode resultCode, int transmittedEventLenInByte) {
        RESULT_CODE = resultCode;
        TRANSMITTED_EVENT_LEN_IN_BYTE = transmittedEventLenInByte;
    }
}
