/*
 * Adapts the library's image callback, passing its result to op.complete, or "no data" when null.
 */
package uts.sdk.modules.xtBarcodeScan

import com.taldavio.barcodescan.module.ImgCallback

open class UTSImgCallback(option: ScanOptions): ImgCallback   {
    public open lateinit  var op: ScanOptions
    init{
        this.op = option
    }
    override fun callback(result: String?) {
        op.complete?.invoke(result ?: "no data")
    }

}
