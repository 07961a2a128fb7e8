/*
 * Options for starting a screen recording: a required output video path plus an optional bit rate
 * and frame rate.
 */
package uts.sdk.modules.gzScreenCaptureKit

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartScreenRecordOptions(
	@JsonNotNull
	open var videoPath: String,
	open var bitRate: Number? = null,
	open var frameRate: Number? = null
): UTSObject()
