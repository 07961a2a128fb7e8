// Stand-in for the cloud-phone SDK core's logger (com.volcengine.androidcloud.common.log): writes
// to android.util.Log.
package com.volcengine.androidcloud.common.log;

import android.util.Log;

public final class AcLog {
    /** Whether debug lines are written, and the AcTargetType mask; only LoggingTarget writes here. */
    public static boolean debug;
    public static int targets = AcTargetType.LoggingTarget.getValue();

    private AcLog() {
    }

    public static void setDebug(AcLogConfigSource source, boolean enabled) {
        debug = enabled;
    }

    public static void setTargets(int mask) {
        targets = mask;
    }

    private static boolean logging() {
        return (targets & AcTargetType.LoggingTarget.getValue()) != 0;
    }

    public static void d(String tag, String msg) {
        if (debug && logging()) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (logging()) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (logging()) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (logging()) Log.e(tag, msg, t);
    }
}
