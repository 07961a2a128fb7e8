// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.cloudphone.apiservice.outinterface;

/** What a play session reports, on the service's own threads. */
public interface IPlayerListener {
    void onPlaySuccess(String roundId, int clarityId);

    void onError(int code, String msg);

    void onWarning(int code, String msg);

    void onNetworkChanged(int networkType);

    void onServiceInit();

    void onFirstAudioFrame(String uid);

    void onFirstRemoteVideoFrame(String uid);

    void onStreamStarted();

    void onStreamPaused();

    void onStreamResumed();

    void onPodExit(int code, String msg);

    void onNetworkQuality(int quality);

    void onRotation(int rotation, int mode);
}
