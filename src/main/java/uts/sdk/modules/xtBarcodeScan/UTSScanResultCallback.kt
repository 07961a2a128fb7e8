/*
 * Adapts the library's scan result callback, passing the result to op.complete, or "no data" when
 * null.
 */
package uts.sdk.modules.xtBarcodeScan

import com.taldavio.barcodescan.module.ScanResultCallback

open class UTSScanResultCallback(option: ScanOptions): ScanResultCallback {
    public open lateinit var op: ScanOptions
    init{
        this.op = option
    }
    override  fun onResult(result: String?) {
        op.complete?.invoke(result ?: "no data")
    }

}
