package uts.sdk.modules.xtBarcodeScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * params is the options JSON text for a scan, or the file URI for getBase64FromFilePath.
 */
open class ScanOptions(
    @JsonNotNull open var params: String,
    open var complete: ((res: String) -> Unit)? = null,
) : UTSObject()
