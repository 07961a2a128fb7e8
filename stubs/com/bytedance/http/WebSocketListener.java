// Stand-in for the com.bytedance.http client (not served): what a WebSocket reports.
package com.bytedance.http;

public interface WebSocketListener {
    void onOpen(Call call);

    void onMessage(Call call, String text);

    void onMessage(Call call, byte[] bytes);

    void onClosing(Call call, int code, String reason);

    void onClosed(Call call, int code, String reason);

    /** A failure before the socket opened, after the retries. */
    void onResponse(Call call, HttpResponse response);

    void onDiagnosis(Call call, HttpResponse response);
}
