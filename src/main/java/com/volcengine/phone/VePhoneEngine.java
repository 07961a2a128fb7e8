/*
 * A process-wide singleton facade for a cloud phone session that forwards almost every call to a
 * CloudManager implementation, which it loads through the plugin service only after InitHelper
 * reports success. prepare or init creates the helper once, and the helper's success callback runs
 * onInitSucceed. That method stores the loaded manager in mImpl, then notifies and drops any
 * status listeners queued before it existed. Until mImpl is set, most methods do nothing or return
 * a fallback such as -1, null, false, an empty string or IDLE. start instead parks a callback on
 * the helper that plays once preparation finishes, and asks the helper to retry when it reports
 * status 2. The static methods configure SDKContext and logging, or return fixed build strings.
 */
package com.volcengine.phone;

import android.content.Context;
import android.util.Pair;

import com.volcengine.androidcloud.common.log.AcLog;
import com.volcengine.androidcloud.common.log.AcLogConfigSource;
import com.volcengine.androidcloud.common.log.AcTargetType;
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
import com.volcengine.cloudphone.apiservice.outinterface.ICloudCoreManagerStatusListener;
import com.volcengine.cloudphone.apiservice.outinterface.IPlayerListener;
import com.volcengine.cloudphone.apiservice.outinterface.InitListener;
import com.volcengine.cloudphone.gamepad.GamePadService;
import com.volcengine.common.InitHelper;
import com.volcengine.common.SDKContext;
import com.volcengine.common.contant.CommonConstants;
import com.volcengine.common.innerapi.CloudManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VePhoneEngine {
    /**
     * Same value that getStatus returns while no core manager has been loaded.
     */
    public static final int IDLE = 1;
    static final String TAG = "VePhoneEngine";
    /**
     * Holds only listeners registered before mImpl exists. Copy-on-write storage lets
     * onInitSucceed iterate while other threads add or remove listeners, without a
     * ConcurrentModificationException.
     */
    private final List<ICloudCoreManagerStatusListener> mCloudCoreManagerStatusListeners = new CopyOnWriteArrayList();
    /**
     * Read only when InitHelper is constructed, and no method here changes it, so the helper is
     * always built with false.
     */
    private Boolean mSupportMultiProcess = false;
    /**
     * Created by the first init call and never replaced. start dereferences it when mImpl is null,
     * so prepare or init has to run before start.
     */
    private InitHelper mInitHelper;
    /**
     * Stays null until onInitSucceed loads the implementation, and every delegating method checks
     * it before use.
     */
    private CloudManager mImpl;

    /**
     * The holder class is loaded on the first call, so the instance is created lazily, and JVM
     * class initialization makes that creation thread-safe without locking.
     */
    public static VePhoneEngine getInstance() {
        return VePhoneEngine.InstanceHolder.instance;
    }

    public static void setHttpPolicy(int policy) {
        SDKContext.setHttpPolicy(policy);
    }

    /**
     * Delegates to init, so repeated calls are just as harmless.
     */
    public void prepare(Context context) {
        this.init(context);
    }

    @Deprecated
    public void init(Context context) {
        String coreVersion = "1.72.0";
        String bundleVersion = "1.72.0";
        // A second call keeps the existing helper and ignores the new context, so only the first
        // context starts initialization.
        if (this.mInitHelper == null) {
            this.mInitHelper = new InitHelper(context, 2, coreVersion, bundleVersion, this.mSupportMultiProcess, new InitListener() {
                public void initSuccess() {
                    AcLog.d("VePhoneEngine", "download success");
                    VePhoneEngine.this.onInitSucceed();
                }

                // A failure here is only logged, and mImpl stays null. A caller waiting in start
                // learns of failure through StartCallBack.onFail instead.
                public void initFail(int errorCode, String message) {
                    AcLog.d("VePhoneEngine", "first download fail");
                }
            });
        }
    }

    private void onInitSucceed() {
        // The guard keeps repeated success callbacks harmless: the class is loaded once and queued
        // listeners are notified once.
        if (this.mImpl == null) {
            this.initCoreManager((CloudManager) SDKContext.getPluginService().loadClass(CommonConstants.CloudManagerImpl, 2));

            // Each queued listener gets onInitialed and then onPrepared. Once the list is cleared,
            // later registrations are answered directly by addCloudCoreManagerListener, because
            // mImpl is now set.
            for (ICloudCoreManagerStatusListener listener : this.mCloudCoreManagerStatusListeners) {
                listener.onInitialed();
                listener.onPrepared();
            }

            this.mCloudCoreManagerStatusListeners.clear();
        }
    }

    private void initCoreManager(CloudManager cloudManager) {
        // mImpl is assigned before the success event is logged and reported, so anything reacting
        // to that event already sees a usable manager.
        this.mImpl = cloudManager;
        AcLog.d("VePhoneEngine", "init success");
        SDKContext.getMonitorService().reportOnlyEvent("event_initSuccess");
    }

    public void resetToken(String token, String did, String clientCode) {
        if (this.mImpl != null) {
            this.mImpl.resetToken(token, did, clientCode);
        }

    }

    public int getStatus() {
        // Returns 1, the IDLE value, until the manager loads; after that the manager decides the
        // status.
        return this.mImpl == null ? 1 : this.mImpl.getStatus();
    }

    public String getDeviceId() {
        return SDKContext.getDid();
    }

    public void rotate(int rotation) {
        if (this.mImpl != null) {
            this.mImpl.rotate(rotation);
        }

    }

    public boolean isPlaying() {
        return this.mImpl != null && this.mImpl.isPlaying();
    }

    public void start(PhonePlayConfig config, IPlayerListener listener) {
        // The init-state check and the event_startByUser report run on both the immediate and the
        // deferred path, and the report reads the appId from config.getCloudConfig().
        SDKContext.checkInitState();
        SDKContext.getMonitorService().reportCategory("event_startByUser",
                Collections.singletonMap("appId", config.getCloudConfig().getAppId()));
        if (this.mImpl != null) {
            this.mImpl.play(config.getCloudConfig(), listener, null);
        } else {
            AcLog.w("VePhoneEngine", "start wait for prepared");
            // Deferred path: the callback is stored in the helper and fires when preparation
            // finishes. startTime is captured when the callback object is created, so a start at
            // 1000 ms that is prepared at 3500 ms reports an initDelayTime of 2500.
            this.mInitHelper.setPlayListener(new InitHelper.StartCallBack() {
                final long startTime = System.currentTimeMillis();

                public void onPrepareStart() {
                    long cost = System.currentTimeMillis() - this.startTime;
                    SDKContext.getMonitorService().reportCategory("event_startDelay", Collections.singletonMap("initDelayTime", cost));
                    // Play is skipped if mImpl is still null when this fires, and the log line
                    // records which case happened.
                    if (VePhoneEngine.this.mImpl != null) {
                        VePhoneEngine.this.mImpl.play(config.getCloudConfig(), listener, null);
                    }

                    AcLog.d("VePhoneEngine", "start prepared, continue:" + (VePhoneEngine.this.mImpl != null));
                }
                public void onFail(final int errorCode, final String msg) {
                    // The error is reported and handed to the player listener on the main thread;
                    // the Pair only carries the code and message into the lambda.
                    SDKContext.getExecutorsService().executeMain(() -> {
                        Pair<Integer, String> resultPair = Pair.create(errorCode, msg);
                        SDKContext.getMonitorService().reportError("event_initFail", resultPair.first, resultPair.second, -1, "", "error");
                        listener.onError((Integer)resultPair.first, (String)resultPair.second);
                    });
                    String s = "start prepared failed: error:" + errorCode + ", code:" + msg;
                    AcLog.e("VePhoneEngine", s);
                }
            });
            // Only status 2 triggers retryInit. For any other status the stored callback simply
            // waits for the helper to report the outcome of its initialization.
            if (this.mInitHelper.getInitStatus() == 2) {
                this.mInitHelper.retryInit();
            }
        }

    }

    public int resume() {
        // Returns -1 when there is no manager, otherwise whatever resumePlay returns. pause and
        // the other int-returning calls below follow the same -1 convention.
        return this.mImpl == null ? -1 : this.mImpl.resumePlay();
    }

    public int pause() {
        return this.mImpl == null ? -1 : this.mImpl.pause();
    }

    public void stop() {
        // Clears the helper's player listener, which is where a deferred start stores its
        // callback. The helper null check lets stop run even before init.
        if (this.mInitHelper != null) {
            this.mInitHelper.clearPlayerListener();
        }

        if (this.mImpl != null) {
            // Passes true to the manager's stop; this class has no other stop variant.
            this.mImpl.stop(true);
        }

    }

    public void muteAudio(boolean isMute) {
        if (this.mImpl != null) {
            this.mImpl.muteAudio(isMute);
        }

    }

    /**
     * The StreamType overloads act on one stream through pauseStream and resumeStream, rather than
     * on the whole play.
     */
    public int pause(StreamType type) {
        return this.mImpl == null ? -1 : this.mImpl.pauseStream(type);
    }

    public int resume(StreamType type) {
        return this.mImpl == null ? -1 : this.mImpl.resumeStream(type);
    }

    public boolean isAudioMuted() {
        return this.mImpl != null && this.mImpl.isAudioMuted();
    }

    public void muteVideo(boolean isMute) {
        if (this.mImpl != null) {
            this.mImpl.muteVideo(isMute);
        }

    }

    public boolean isVideoMuted() {
        return this.mImpl != null && this.mImpl.isVideoMuted();
    }

    public boolean isOpenMic() {
        return this.mImpl != null && this.mImpl.isOpenMic();
    }

    public int sendKeyEvent(int keyCode) {
        return this.mImpl == null ? -1 : this.mImpl.sendKeyEvent(keyCode);
    }

    public int sendKeyEvent(int keyCode, int keyAction) {
        return this.mImpl == null ? -1 : this.mImpl.sendKeyEvent(keyCode, keyAction);
    }

    public String getDebugData() {
        // An empty string, not null, marks the uninitialized case.
        return this.mImpl == null ? "" : this.mImpl.getDebugData();
    }

    public PodControlService getPodControlService() {
        // This and the other service getters return null before initialization, so callers must
        // null-check the result or wait for onPrepared.
        return this.mImpl == null ? null : this.mImpl.getPodControlService();
    }

    public AppGroundSwitchManager getAppGroundSwitchManager() {
        return this.mImpl == null ? null : this.mImpl.getAppGroundSwitchManager();
    }

    public int launchApp(String packageName) {
        // Only mImpl is null-checked; the PodAppService it returns is called directly.
        return this.mImpl == null ? -1 : this.mImpl.getPodAppService().launchApp(packageName);
    }

    public int closeApp(String packageName) {
        return this.mImpl == null ? -1 : this.mImpl.getPodAppService().closeApp(packageName);
    }

    /**
     * Same effect as enableMic(true); turnOffMic matches enableMic(false).
     */
    @Deprecated
    public void turnOnMic() {
        if (this.mImpl != null) {
            this.mImpl.getAudioService().setEnableSendAudioStream(true);
        }

    }

    @Deprecated
    public void turnOffMic() {
        if (this.mImpl != null) {
            this.mImpl.getAudioService().setEnableSendAudioStream(false);
        }

    }

    public void enableMic(boolean enabled) {
        if (this.mImpl != null) {
            this.mImpl.getAudioService().setEnableSendAudioStream(enabled);
        }

    }

    public boolean isEnableMic() {
        // Reads the same isOpenMic flag as isOpenMic, so the two methods always agree.
        return this.mImpl != null && this.mImpl.isOpenMic();
    }

    /**
     * The deprecated sensor toggles each flip one sensor on the SensorService, which is also
     * exposed directly by getSensorService.
     */
    @Deprecated
    public void enableAccelSensor(boolean enable) {
        if (this.mImpl != null) {
            this.mImpl.getSensorService().setAccelerometerSensorState(enable);
        }

    }

    @Deprecated
    public void enableGyroscopeSensor(boolean enable) {
        if (this.mImpl != null) {
            this.mImpl.getSensorService().setGyroSensorState(enable);
        }

    }

    @Deprecated
    public void enableGravitySensor(boolean enable) {
        if (this.mImpl != null) {
            this.mImpl.getSensorService().setGravitySensorState(enable);
        }

    }

    @Deprecated
    public void enableOrientationSensor(boolean enable) {
        if (this.mImpl != null) {
            this.mImpl.getSensorService().setOrientationSensorState(enable);
        }

    }

    @Deprecated
    public void enableMagneticSensor(boolean enable) {
        if (this.mImpl != null) {
            this.mImpl.getSensorService().setMagneticSensorState(enable);
        }

    }

    public void enableVibrator(boolean enable) {
        if (this.mImpl != null) {
            this.mImpl.enableVibrator(enable);
        }

    }

    @Deprecated
    public void enableLocationService(boolean enable) {
        if (this.mImpl != null) {
            this.mImpl.getLocationService().setLocationServiceState(enable);
        }

    }

    public IClipBoardServiceManager getClipBoardServiceManager() {
        return this.mImpl == null ? null : this.mImpl.getClipBoardServiceManager();
    }

    public GamePadService getGamePadService() {
        return this.mImpl == null ? null : this.mImpl.getGamePadService();
    }

    public IMessageChannel getMessageChannel() {
        return this.mImpl == null ? null : this.mImpl.getMessageChannel();
    }

    public FileExchange getFileExchange() {
        return this.mImpl == null ? null : this.mImpl.getFileExchange();
    }

    public StreamProfileManager getClarityService() {
        // getClarityService and getStreamProfileManager both return the manager's clarity service,
        // so they are interchangeable.
        return this.mImpl == null ? null : this.mImpl.getClarityService();
    }

    public StreamProfileManager getStreamProfileManager() {
        return this.mImpl == null ? null : this.mImpl.getClarityService();
    }

    public LocalInputManager getLocalInputManager() {
        // Backed by the manager's getInputMethodManager.
        return this.mImpl == null ? null : this.mImpl.getInputMethodManager();
    }

    public void addCloudCoreManagerListener(ICloudCoreManagerStatusListener listener) {
        // Before initialization the listener is queued and called later from onInitSucceed.
        // Afterwards both callbacks run right away on the caller's thread.
        if (this.mImpl == null) {
            this.mCloudCoreManagerStatusListeners.add(listener);
        } else {
            listener.onInitialed();
            listener.onPrepared();
        }

    }

    public void removeCloudCoreManagerListener(ICloudCoreManagerStatusListener listener) {
        // Affects only listeners still queued; after initialization the list is already empty, so
        // removal is a no-op.
        this.mCloudCoreManagerStatusListeners.remove(listener);
    }

    public CameraManager getCameraManager() {
        return this.mImpl == null ? null : this.mImpl.getCameraManager();
    }

    public AudioService getAudioService() {
        return this.mImpl == null ? null : this.mImpl.getAudioService();
    }

    public LocationService getLocationService() {
        return this.mImpl == null ? null : this.mImpl.getLocationService();
    }

    public MultiMediaStreamService getMultiMediaStreamService() {
        return this.mImpl == null ? null : this.mImpl.getMultiMediaStreamService();
    }

    public VideoRenderModeManager getVideoRenderModeManager() {
        return this.mImpl == null ? null : this.mImpl.getVideoRenderModeManager();
    }

    public TouchEventService getTouchEventService() {
        return this.mImpl == null ? null : this.mImpl.getTouchEventService();
    }

    public UserService getUserService() {
        return this.mImpl == null ? null : this.mImpl.getUserService();
    }

    public SensorService getSensorService() {
        return this.mImpl == null ? null : this.mImpl.getSensorService();
    }

    public MediaStreamService getMediaStreamService() {
        return this.mImpl == null ? null : this.mImpl.getMediaStreamService();
    }

    public PodAppService getPodAppService() {
        return this.mImpl == null ? null : this.mImpl.getPodAppService();
    }

    public NetworkService getNetworkService() {
        return this.mImpl == null ? null : this.mImpl.getNetworkService();
    }

    public void volumeUp() {
        if (this.mImpl != null) {
            this.mImpl.volumeUp();
        }

    }

    public void volumeDown() {
        if (this.mImpl != null) {
            this.mImpl.volumeDown();
        }

    }

    public static void setDebug(boolean debug) {
        SDKContext.setDebug(debug);
        // Logging to the log output stays on if either this call or SDKContext asks for it. For
        // example, setDebug(false) while SDKContext is not loggable turns it off.
        boolean loggable = debug || SDKContext.isLoggable();
        AcLog.setDebug(AcLogConfigSource.CompileConfig, loggable);
        // The targets value is a bit mask that always includes local storage, and adds the logging
        // target only when loggable. In the example above, only the LocalStorageTarget value is
        // set.
        AcLog.setTargets((loggable ? AcTargetType.LoggingTarget.getValue() : 0) | AcTargetType.LocalStorageTarget.getValue());
    }

    public void setInterceptTouchEvent(boolean isIntercept) {
        if (this.mImpl != null) {
            this.mImpl.setInterceptTouchEvent(isIntercept);
        }

    }

    public boolean isInterceptTouch() {
        return this.mImpl != null && this.mImpl.isInterceptTouch();
    }

    public static String getSDKVersion() {
        // Matches the core and bundle version strings passed to InitHelper in init.
        return "1.72.0";
    }

    public static String getBuildTime() {
        // A fixed string returned as-is; nothing here parses it.
        return "1783512983386";
    }

    private static class InstanceHolder {
        static VePhoneEngine instance = new VePhoneEngine();

        private InstanceHolder() {
        }
    }
}
