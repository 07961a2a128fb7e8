/*
 * Builds, once at class load, the table that maps each TransmitterUsage to its wss report
 * endpoint; NetworkTransmitter.connect looks up its usage here.
 */
package com.volcengine.vegame.common.sdkreporter.transmission;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * 各传输模式对应的上报地址
 */
public final class NetworkAddressProvider {

    public static final HashMap<NetworkTransmitter.TransmitterUsage, URI> ADDRESS_MAP = new HashMap<>();

    static {
        ADDRESS_MAP.clear();
        NetworkTransmitter.TransmitterUsage usage = NetworkTransmitter.TransmitterUsage.WebSocket_Feishu_Online;
        try {
            // The four-argument URI constructor takes scheme, host, path and fragment, so the URI
            // has no port and onConnect leaves the port unset; if parsing fails, the entry stays
            // missing and connect passes null, giving INVALID_HOST_ADDRESS.
            ADDRESS_MAP.put(usage, new URI("wss", "report.example", "/v2/report", null));
        } catch (URISyntaxException e) {
            Log.e("NetworkAddressProvider", "failed to parse the address" +
                    "[scheme: wss; host: report.example; path: /v2/report]", e);
        }
        usage = NetworkTransmitter.TransmitterUsage.WebSocket_Feishu_BOE;
        try {
            ADDRESS_MAP.put(usage, new URI("wss", "report-test.example", "/v2/report", null));
        } catch (URISyntaxException e) {
            Log.e("NetworkAddressProvider", "failed to parse the address" +
                    "[scheme: wss; host: report-test.example; path: /v2/report]", e);
        }
    }
}
