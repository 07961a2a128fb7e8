// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
// The session answers through the IPlayerListener on a thread of its own, the way a real one does:
// service init, play success with a round id, stream started, the first video and audio frames
// of the pod; pause, resume and stop report stream paused, resumed and pod exit.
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudManagerImpl implements CloudManager {
    public static final int STATUS_IDLE = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;

    private final ExecutorService session = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cloud-phone-session");
        t.setDaemon(true);
        return t;
    });
    private final PodAppService podAppService = new PodAppService();
    private final AudioService audioService = new AudioService();
    private final SensorService sensorService = new SensorService();
    private final LocationService locationService = new LocationService();
    private final StreamProfileManager streamProfileManager = new StreamProfileManager();
    private IPlayerListener listener;

    public PhonePlayConfig.CloudConfig config;
    public String token;
    public int status = STATUS_IDLE;
    public int rotation;
    public boolean audioMuted;
    public boolean videoMuted;
    public boolean vibrator;
    public boolean interceptTouch;
    public int volume = 5;
    public final List<int[]> keyEvents = new ArrayList<>();

    private void report(Runnable event) {
        if (listener != null) {
            session.execute(event);
        }
    }

    @Override
    public void resetToken(String token, String did, String clientCode) {
        this.token = token;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void rotate(int rotation) {
        this.rotation = rotation;
        report(() -> listener.onRotation(rotation, 0));
    }

    @Override
    public boolean isPlaying() {
        return status == STATUS_PLAYING;
    }

    @Override
    public void play(PhonePlayConfig.CloudConfig config, IPlayerListener listener, Object reference) {
        this.config = config;
        this.token = config.token;
        this.listener = listener;
        status = STATUS_PLAYING;
        locationService.setLocationServiceState(config.enableLocationService);
        String roundId = UUID.randomUUID().toString();
        report(() -> {
            listener.onServiceInit();
            listener.onPlaySuccess(roundId, 0);
            listener.onStreamStarted();
            listener.onFirstRemoteVideoFrame(config.podId);
            listener.onFirstAudioFrame(config.podId);
        });
    }

    @Override
    public int resumePlay() {
        if (status != STATUS_PAUSED) return -1;
        status = STATUS_PLAYING;
        report(() -> listener.onStreamResumed());
        return 0;
    }

    @Override
    public int pause() {
        if (status != STATUS_PLAYING) return -1;
        status = STATUS_PAUSED;
        report(() -> listener.onStreamPaused());
        return 0;
    }

    @Override
    public void stop(boolean release) {
        if (status == STATUS_IDLE) return;
        status = STATUS_IDLE;
        report(() -> listener.onPodExit(0, "stopped by user"));
    }

    @Override
    public void muteAudio(boolean mute) {
        audioMuted = mute;
    }

    @Override
    public int pauseStream(StreamType type) {
        return pause();
    }

    @Override
    public int resumeStream(StreamType type) {
        return resumePlay();
    }

    @Override
    public boolean isAudioMuted() {
        return audioMuted;
    }

    @Override
    public void muteVideo(boolean mute) {
        videoMuted = mute;
    }

    @Override
    public boolean isVideoMuted() {
        return videoMuted;
    }

    @Override
    public boolean isOpenMic() {
        return audioService.sendAudioStream;
    }

    @Override
    public int sendKeyEvent(int keyCode) {
        return sendKeyEvent(keyCode, -1);
    }

    @Override
    public int sendKeyEvent(int keyCode, int keyAction) {
        if (status == STATUS_IDLE) return -1;
        keyEvents.add(new int[]{keyCode, keyAction});
        return 0;
    }

    @Override
    public String getDebugData() {
        return "{\"status\":" + status + ",\"podId\":\"" + (config == null ? "" : config.podId) + "\"}";
    }

    @Override
    public PodControlService getPodControlService() {
        return new PodControlService();
    }

    @Override
    public AppGroundSwitchManager getAppGroundSwitchManager() {
        return new AppGroundSwitchManager();
    }

    @Override
    public PodAppService getPodAppService() {
        return podAppService;
    }

    @Override
    public AudioService getAudioService() {
        return audioService;
    }

    @Override
    public SensorService getSensorService() {
        return sensorService;
    }

    @Override
    public LocationService getLocationService() {
        return locationService;
    }

    @Override
    public IClipBoardServiceManager getClipBoardServiceManager() {
        return new IClipBoardServiceManager();
    }

    @Override
    public GamePadService getGamePadService() {
        return new GamePadService();
    }

    @Override
    public IMessageChannel getMessageChannel() {
        return new IMessageChannel();
    }

    @Override
    public FileExchange getFileExchange() {
        return new FileExchange();
    }

    @Override
    public StreamProfileManager getClarityService() {
        return streamProfileManager;
    }

    @Override
    public LocalInputManager getInputMethodManager() {
        return new LocalInputManager();
    }

    @Override
    public CameraManager getCameraManager() {
        return new CameraManager();
    }

    @Override
    public MultiMediaStreamService getMultiMediaStreamService() {
        return new MultiMediaStreamService();
    }

    @Override
    public VideoRenderModeManager getVideoRenderModeManager() {
        return new VideoRenderModeManager();
    }

    @Override
    public TouchEventService getTouchEventService() {
        return new TouchEventService();
    }

    @Override
    public UserService getUserService() {
        return new UserService();
    }

    @Override
    public MediaStreamService getMediaStreamService() {
        return new MediaStreamService();
    }

    @Override
    public NetworkService getNetworkService() {
        return new NetworkService();
    }

    @Override
    public void enableVibrator(boolean enable) {
        vibrator = enable;
    }

    @Override
    public void volumeUp() {
        volume++;
    }

    @Override
    public void volumeDown() {
        volume--;
    }

    @Override
    public void setInterceptTouchEvent(boolean intercept) {
        interceptTouch = intercept;
    }

    @Override
    public boolean isInterceptTouch() {
        return interceptTouch;
    }
}
