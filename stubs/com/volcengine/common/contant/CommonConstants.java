// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.common.contant;

public final class CommonConstants {
    /** The CloudManager implementation the plug-in service loads. */
    public static final String CloudManagerImpl = "com.volcengine.common.innerapi.CloudManagerImpl";

    private CommonConstants() {
    }
}
