/*
 * A 128-bit identifier built from a millisecond timestamp and a random value with its sign
 * removed, whose hash and text forms come from java.util.UUID. isInvalid rejects a null id and any
 * id with a part at or below zero. equals also accepts the 16-byte array from toBytes, so an id
 * can be compared directly with its byte form.
 */
package com.volcengine.vegame.common.sdkreporter.persistence;

import java.security.SecureRandom;
import java.util.UUID;

public final class UniqueId {
    public static final SecureRandom RANDOM;

    static {
        RANDOM = new SecureRandom();
    }

    public final long mostSigBits;
    public final long leastSigBits;

    public UniqueId() {
        // The high half is the creation time and the low half is the random value made
        // non-negative.
        this.mostSigBits = System.currentTimeMillis();
        long nextLong = RANDOM.nextLong();
        this.leastSigBits = nextLong < 0 ? -nextLong : nextLong;
    }

    public UniqueId(long mostSigBits, long leastSigBits) {
        this.mostSigBits = mostSigBits;
        this.leastSigBits = leastSigBits;
    }

    public static boolean isInvalid(UniqueId uniqueId) {
        return uniqueId == null || uniqueId.mostSigBits <= 0 || uniqueId.leastSigBits <= 0;
    }

    // big-endian layout: most significant bits first, then least significant bits
    public final byte[] toBytes() {
        // Example: mostSigBits 0x0102 gives zeros in bytes 0 to 5, 0x01 in byte 6 and 0x02 in byte
        // 7. The byte cast keeps only the low 8 bits after each shift.
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            int offset = (7 - i) * 8;
            bytes[i] = (byte) ((mostSigBits & (0xFFL << offset)) >> offset);
        }
        for (int i = 8 ; i < 16; i++) {
            int offset = (15 - i) * 8;
            bytes[i] = (byte) ((leastSigBits & (0xFFL << offset)) >> offset);
        }
        return bytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof byte[]) {
            byte[] origin = toBytes();
            byte[] target = (byte[]) o;
            if (origin.length != target.length)
                return false;
            for (int i = 0; i < origin.length; i++) {
                if (origin[i] != target[i])
                    return false;
            }
            return true;
        }
        else if (o instanceof UniqueId) {
            return this.mostSigBits == ((UniqueId) o).mostSigBits && this.leastSigBits == ((UniqueId) o).leastSigBits;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return new UUID(this.mostSigBits, this.leastSigBits).hashCode();
    }

    @Override
    public final String toString() {
        try {
            return new UUID(this.mostSigBits, this.leastSigBits).toString();
        } catch (Throwable throwable) {
            // Fallback text joins the two parts' decimal forms.
            return mostSigBits + "" + leastSigBits;
        }
    }
}
