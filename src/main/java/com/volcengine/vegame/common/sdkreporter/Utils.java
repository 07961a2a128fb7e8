/*
 * Static unit-conversion helper that cannot be instantiated.
 */
package com.volcengine.vegame.common.sdkreporter;

public final class Utils {
    private Utils() {
    }

    /**
     * Bits to megabytes: 8 * 1024 * 1024 bits give 1.0.
     */
    public static float covertBitsToMB(long bits) {
        // Float division, so 4 * 1024 * 1024 bits give 0.5.
        return bits / 8f / 1024f / 1024f;
    }
}
