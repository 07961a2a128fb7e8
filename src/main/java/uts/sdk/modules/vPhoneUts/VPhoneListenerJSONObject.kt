/*
 * Holds the event callbacks as properties of a JSON object subclass. Every property is a lateinit
 * UTSCallback, so each one must be assigned before it is read.
 */
package uts.sdk.modules.vPhoneUts

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * The class is open. Reading any callback that was never set throws
 * UninitializedPropertyAccessException, so a caller reading these should check isInitialized
 * first.
 */
open class VPhoneListenerJSONObject : UTSJSONObject() {
	
	// 错误回调
	lateinit var onError: UTSCallback;
	
	// 警告回调
	lateinit var onWarning: UTSCallback;
	
	// SDK服务初始化完成
	lateinit var onServiceInit: UTSCallback;
	
	// 悬浮球操作
	lateinit var onFloatButtonClick: UTSCallback;
	
	// 获取到第一帧远端视频数据
	lateinit var onFirstRemoteVideoFrame: UTSCallback;
	
	// 获取到第一帧远端音频数据
	lateinit var onFirstAudioFrame: UTSCallback;
	
	// 远端开始流畅的渲染
	lateinit var onStreamStarted: UTSCallback;
	
	// 播放上一次暂停的远端视频流或播放接触远端视频流自动播放共涉流时
	lateinit var onStreamResumed: UTSCallback;
	
	// 暂停播放远端视频流
	lateinit var onStreamPaused: UTSCallback;
	
	// 旋转通知
	lateinit var onRotation: UTSCallback;
	
	// 播放成功开始渲染
	lateinit var onPlaySuccess: UTSCallback;
	
	// 网络质量
	lateinit var onNetworkQuality: UTSCallback;
	
	// 网络变化
	lateinit var onNetworkChanged: UTSCallback;
	
	// 云手机关机通知
	lateinit var onPodExit: UTSCallback;
}
