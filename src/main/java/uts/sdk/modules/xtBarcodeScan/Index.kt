/*
 * Exposes barcode scanning and image-to-base64 conversion. Each call creates a fresh BarcodeScan,
 * hands it the current uni activity and options.params, and sends the result to options.complete
 * through a callback adapter. The ByJs variants rebuild ScanOptions from JSON options.
 */
package uts.sdk.modules.xtBarcodeScan

import com.taldavio.barcodescan.module.BarcodeScan
import io.dcloud.uts.UTSAndroid

val scanBarCode = fun(options: ScanOptions) {
    val scanbarcode = BarcodeScan()
    scanbarcode.scanBarCode(UTSAndroid.getUniActivity(), options.params, UTSScanResultCallback(options));
}
fun getBase64FromFilePath(options: ScanOptions){
    val scanbarcode = BarcodeScan();
    scanbarcode.getImageBase64(UTSAndroid.getUniActivity(), options.params, UTSImgCallback(options))
}
/**
 * Builds a ScanOptions with the same params and a function that passes its argument on to the JSON
 * object's complete, so a null complete discards the result.
 */
fun scanBarCodeByJs(options: ScanOptionsJSONObject){
    val option = ScanOptions(options.params, fun(res) {
        options.complete?.invoke(res)
    });
    scanBarCode(option);
}


fun getBase64FromFilePathByJs(options: ScanOptionsJSONObject){
    val option = ScanOptions(options.params, fun(res){
        options.complete?.invoke(res)
    });
    getBase64FromFilePath(option);
}
