package com.taldavio.barcodescan.module;

/**
 * Gets each scan result as a JSON string with its statusCode.
 */
public interface ScanResultCallback {
    void onResult(String result);
}
