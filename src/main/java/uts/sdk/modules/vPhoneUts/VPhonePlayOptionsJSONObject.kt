/*
 * Mirrors VPhonePlayOptions as a UTSJSONObject subclass that is filled by assigning properties
 * rather than through a constructor.
 */
package uts.sdk.modules.vPhoneUts

import io.dcloud.uts.UTSJSONObject

/**
 * The six required strings are lateinit and throw if read before they are set. The five optional
 * fields start as null.
 */
open class VPhonePlayOptionsJSONObject : UTSJSONObject() {
	
	// 用户Id
	lateinit var userId: String;
	
	// 云手机授权AK
	lateinit var ak: String;
	
	// 云手机授权SK
	lateinit var sk: String;
	
	// 用户token
	lateinit var token: String;
	
	// 机型id
	lateinit var productId: String;
	
	// 虚拟机id
	lateinit var podId: String;
	
	// 是否启用定位服务
	var enableLocationService: Boolean? = null;
	
	// 是否启用光线传感器
	var enableLightSensor: Boolean? = null;
	
	// 远端渲染的初始窗口宽度
	var remoteWindowWidth: Number? = null;
	
	// 远端渲染的初始窗口高度
	var remoteWindowHeight: Number? = null;
	
	// 自定义悬浮球按钮操作
	var floatButtonActions: UTSJSONObject? = null;
}
