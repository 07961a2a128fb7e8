// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.cloudphone.apiservice.outinterface;

public interface ICloudCoreManagerStatusListener {
    void onInitialed();

    void onPrepared();
}
