// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.androidcloud.common.log;

/** Where log lines go, as bits of a mask. */
public enum AcTargetType {
    LoggingTarget(1),
    LocalStorageTarget(2);

    private final int value;

    AcTargetType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
