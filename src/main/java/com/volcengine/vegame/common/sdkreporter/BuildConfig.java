package com.volcengine.vegame.common.sdkreporter;

import com.volcengine.vegame.common.sdkreporter.transmission.NetworkTransmitter;

public final class BuildConfig {
    /**
     * Which report address the transmitter uses.
     */
    public static final NetworkTransmitter.TransmitterUsage NETWORK_ADDRESS_TYPE = NetworkTransmitter.TransmitterUsage.WebSocket_Feishu_Online;
}
