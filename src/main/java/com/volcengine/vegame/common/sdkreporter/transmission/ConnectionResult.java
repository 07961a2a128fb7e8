/*
 * Carries one final ResultCode back from a connection attempt; because the code is final, callers
 * create a new instance for each outcome instead of changing an existing one.
 */
package com.volcengine.vegame.common.sdkreporter.transmission;

/**
 * 连接结果
 */
public final class ConnectionResult {

    /**
     * 连接结果编码
     */
    public enum ResultCode {
        SUCCESS, //连接成功
        INVALID_HOST_ADDRESS, //无效的域名地址
        UNCONNECTED, // 一般为未断开连接；除建立回调中，外部接口单独调用时表示未连接
        CONNECTING_INTERRUPT, //连接时被打断
        CONNECTED_TIMEOUT, //连接超时
        UN_SECURITY, //非安全链接
        UNKNOWN_HOST, //未识别域名
        CONNECTING,
        INVALID_STATE, //无效状态
        UNKNOWN_ERROR,
    }

    public final ResultCode code;

    public ConnectionResult(ResultCode _code) {
        code = _code;
    }
}
