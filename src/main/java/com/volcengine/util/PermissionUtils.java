/*
 * Asks the Context whether this process, identified by its own pid and uid, holds a named
 * permission, returning the grant result code.
 */
package com.volcengine.util;

import android.content.Context;

public final class PermissionUtils {

    public static int checkPermission(final Context context,
                                      final String permission) {
        return context.checkPermission(
                permission,
                android.os.Process.myPid(),
                android.os.Process.myUid()
        );
    }
}
