/*
 * Carries params and an optional complete callback as a JS object passes them.
 */
package uts.sdk.modules.xtBarcodeScan

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * The JS form of ScanOptions.
 */
open class ScanOptionsJSONObject : UTSJSONObject() {
    open lateinit var params: String
    open var complete: UTSCallback? = null
}
