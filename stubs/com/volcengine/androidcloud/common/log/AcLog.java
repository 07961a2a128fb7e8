// Stand-in for the cloud-phone SDK core's logger (com.volcengine.androidcloud.common.log): writes
// to android.util.Log.
package com.volcengine.androidcloud.common.log;

import android.util.Log;

public final class AcLog {
    private AcLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
