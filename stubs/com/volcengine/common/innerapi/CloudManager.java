// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.common.innerapi;

import com.volcengine.cloudcore.common.mode.StreamType;
import com.volcengine.cloudphone.apiservice.AppGroundSwitchManager;
import com.volcengine.cloudphone.apiservice.AudioService;
import com.volcengine.cloudphone.apiservice.CameraManager;
import com.volcengine.cloudphone.apiservice.FileExchange;
import com.volcengine.cloudphone.apiservice.IClipBoardServiceManager;
import com.volcengine.cloudphone.apiservice.IMessageChannel;
import com.volcengine.cloudphone.apiservice.LocalInputManager;
import com.volcengine.cloudphone.apiservice.LocationService;
import com.volcengine.cloudphone.apiservice.MediaStreamService;
import com.volcengine.cloudphone.apiservice.MultiMediaStreamService;
import com.volcengine.cloudphone.apiservice.NetworkService;
import com.volcengine.cloudphone.apiservice.PodAppService;
import com.volcengine.cloudphone.apiservice.PodControlService;
import com.volcengine.cloudphone.apiservice.SensorService;
import com.volcengine.cloudphone.apiservice.StreamProfileManager;
import com.volcengine.cloudphone.apiservice.TouchEventService;
import com.volcengine.cloudphone.apiservice.UserService;
import com.volcengine.cloudphone.apiservice.VideoRenderModeManager;
import com.volcengine.cloudphone.apiservice.outinterface.IPlayerListener;
import com.volcengine.cloudphone.gamepad.GamePadService;
import com.volcengine.phone.PhonePlayConfig;

/** The play session of the cloud-phone service. */
public interface CloudManager {
    void resetToken(String token, String did, String clientCode);

    int getStatus();

    void rotate(int rotation);

    boolean isPlaying();

    void play(PhonePlayConfig.CloudConfig config, IPlayerListener listener, Object reference);

    int resumePlay();

    int pause();

    void stop(boolean release);

    void muteAudio(boolean mute);

    int pauseStream(StreamType type);

    int resumeStream(StreamType type);

    boolean isAudioMuted();

    void muteVideo(boolean mute);

    boolean isVideoMuted();

    boolean isOpenMic();

    int sendKeyEvent(int keyCode);

    int sendKeyEvent(int keyCode, int keyAction);

    String getDebugData();

    PodControlService getPodControlService();

    AppGroundSwitchManager getAppGroundSwitchManager();

    PodAppService getPodAppService();

    AudioService getAudioService();

    SensorService getSensorService();

    LocationService getLocationService();

    IClipBoardServiceManager getClipBoardServiceManager();

    GamePadService getGamePadService();

    IMessageChannel getMessageChannel();

    FileExchange getFileExchange();

    StreamProfileManager getClarityService();

    LocalInputManager getInputMethodManager();

    CameraManager getCameraManager();

    MultiMediaStreamService getMultiMediaStreamService();

    VideoRenderModeManager getVideoRenderModeManager();

    TouchEventService getTouchEventService();

    UserService getUserService();

    MediaStreamService getMediaStreamService();

    NetworkService getNetworkService();

    void enableVibrator(boolean enable);

    void volumeUp();

    void volumeDown();

    void setInterceptTouchEvent(boolean intercept);

    boolean isInterceptTouch();
}
