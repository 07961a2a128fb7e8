/*
 * JSON-object form of the recording options; reading videoPath before it is assigned throws.
 */
package uts.sdk.modules.gzScreenCaptureKit

import io.dcloud.uts.UTSJSONObject

open class StartScreenRecordOptionsJSONObject : UTSJSONObject() {
	open lateinit var videoPath: String
	open var bitRate: Number? = null
	open var frameRate: Number? = null
}
