/*
 * Receives one string result: Base64 image text or an "error:" message.
 */
package com.taldavio.barcodescan.module;

public interface ImgCallback {
    void callback(String data);
}
