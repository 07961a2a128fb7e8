/*
 * Holds the fourteen player event callbacks that setVPhoneListener attaches to the native listener
 * wrapper, and that setVPhoneListenerByJs fills from a JSON object.
 */
package uts.sdk.modules.vPhoneUts

import io.dcloud.uts.UTSObject

/**
 * Every callback is a required constructor parameter with no default, so a listener cannot be
 * built with only some events handled. Numeric parameters are typed Number and receive the Int
 * values forwarded by setVPhoneListener.
 */
open class VPhoneListener (
    /**
     * 播放成功事件回调，表示已与云机验证通过，登陆建立连接。
     */
    open var onPlaySuccess: (requestId: String, podId: Number) -> Unit,
    /**
     * 表示SDK出现了不可恢复的错误，需提醒用户。
     */
    open var onError: (code: Number, msg: String) -> Unit,
    /**
     * 表示SDK出现了警告，可不需要处理。
     */
    open var onWarning: (code: Number, msg: String) -> Unit,
    /**
     * 表示本地网络发生变化，函数带回本地网络类型。-1 = 未知，0 = 无网络，1 = Wifi， 2 =2G，3 = 3G，4 = 4G，5 = 5G，6 = Ethernet
     */
    open var onNetworkChanged: (newNetworkType: Number) -> Unit,
    /**
     * SDK初始化成功事件。
     */
    open var onServiceInit: () -> Unit,
    /**
     * 第一次收到远端音频流时触发此回调，通知界面展示音频状态变化，比如播放声波点！
     */
    open var onFirstAudioFrame: (userId: String) -> Unit,
    /**
     * 第一次收到远端视频流时触发此回调，表示画面可以开始渲染，一般需要将进度条隐藏并播放声音提示。
     */
    open var onFirstRemoteVideoFrame: (userId: String) -> Unit,
    /**
     * 视频流开始传输，此时画面未出现，进度条开始转。
     */
    open var onStreamStarted: () -> Unit,
    /**
     * 视频流暂停，界面出现但是是占位图形。
     */
    open var onStreamPaused: () -> Unit,
    /**
     * 视频流重新传输，隐藏占位图形，显示画面，隐藏进度条。
     */
    open var onStreamResumed: () -> Unit,
    /**
     * 监听云真机容器退出事件，若出现该事件则代表云真机容器已退出，用户无法继续在云真机中操作。
     */
    open var onPodExit: (errorCode: Number, reason: String) -> Unit,
    /**
     * 监听网络质量事件，网络质量等级。包括：1 = 很棒，2 = 较好，3 = 一般，4 = 较差，5 = 很差。
     */
    open var onNetworkQuality: (quality: Number) -> Unit,
    /**
     * 监听云真机屏幕方向变化事件。
     */
    open var onRotation: (angle: Number, dirction: Number) -> Unit,
    /**
     * 监听悬浮按钮点击事件。
     */
    open var onFloatButtonClick: (extraInfo: String, actionInfo: String) -> Unit
): UTSObject()
