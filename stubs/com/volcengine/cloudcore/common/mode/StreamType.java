// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.cloudcore.common.mode;

/** Which of the streams a call is about. */
public enum StreamType {
    AUDIO, VIDEO, BOTH
}
