/*
 * Describes the settings used to start playback, as a constructor-built UTSObject with six
 * required strings and five optional settings.
 */
package uts.sdk.modules.vPhoneUts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class VPhonePlayOptions(
	
	@JsonNotNull
	// 用户Id
	open var userId: String,
	
	@JsonNotNull
	// 云手机授权AK
	open var ak: String,
	
	@JsonNotNull
	// 云手机授权SK
	open var sk: String,
	
	@JsonNotNull
	// 用户token
	open var token: String,
	
	@JsonNotNull
	// 机型id
	open var productId: String,
	
	@JsonNotNull
	// 虚拟机id
	open var podId: String,
	
	// 是否启用定位服务
	open var enableLocationService: Boolean? = null,
	
	// 是否启用光线传感器
	open var enableLightSensor: Boolean? = null,
	
	// 远端渲染的初始窗口宽度
	open var remoteWindowWidth: Number? = null,
	
	// 远端渲染的初始窗口高度
	open var remoteWindowHeight: Number? = null,
	
	// 自定义悬浮球按钮操作
	open var floatButtonActions: UTSJSONObject? = null
) : UTSObject() { }
