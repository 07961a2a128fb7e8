// Stand-in for the com.bytedance.http client (not served): a status and its message. Negative codes
// stand for failures before any HTTP answer: -6 unknown host, -8 could not connect in time,
// -11 TLS failure, -1 anything else.
package com.bytedance.http;

public final class HttpResponse {
    private final int code;
    private final String message;

    public HttpResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
