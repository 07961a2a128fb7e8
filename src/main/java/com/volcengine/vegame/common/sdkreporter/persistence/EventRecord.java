/*
 * Pairs a database local id with an event's UniqueId and priority. Ordering uses priority alone,
 * ascending, while equality and hashing use uuid alone, so uuid must be set before either is
 * called.
 */
package com.volcengine.vegame.common.sdkreporter.persistence;

import java.math.BigInteger;

public final class EventRecord implements Comparable {
    public final long localId;
    public UniqueId uuid;
    public int priority;

    public EventRecord(long localId) {
        this.localId = localId;
    }

    @Override
    public final int compareTo(Object o) {
        EventRecord record = (EventRecord) o;
        if (record == null)
            return -1;
        return Integer.compare(this.priority, record.priority);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof EventRecord && this.uuid.equals(((EventRecord) o).uuid);
    }

    @Override
    public final int hashCode() {
        // Builds the number by joining the two parts' decimal text, e.g. 12 and 34 give 1234.
        return new BigInteger(this.uuid.mostSigBits + "" + this.uuid.leastSigBits).hashCode();
    }
}
