// Stand-in for the com.bytedance.http client (not served): a WebSocket handed on to OkHttp's, with
// the dispatcher's retries before it opens.
package com.bytedance.http;

import java.net.SocketTimeoutException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

public final class WebSocket implements Call {
    private static final ScheduledExecutorService RETRIES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "http-retry");
        t.setDaemon(true);
        return t;
    });

    private final HttpDispatcher dispatcher;
    private final HttpRequest request;
    private volatile okhttp3.WebSocket socket;
    private volatile boolean open;
    private volatile boolean cancelled;
    private int attempts;

    WebSocket(HttpDispatcher dispatcher, HttpRequest request) {
        this.dispatcher = dispatcher;
        this.request = request;
    }

    public HttpRequest request() {
        return request;
    }

    public boolean isOpen() {
        return open;
    }

    public void enqueue(WebSocketListener listener) {
        String uri = request.url().uri().toString();
        String local = System.getProperty("bytedance.http.host." + request.url().uri().getHost());
        if (local != null) {
            uri = local + request.url().uri().getRawPath();
        }
        socket = dispatcher.client.newWebSocket(new Request.Builder().url(uri.replaceFirst("^wss:", "https:").replaceFirst("^ws:", "http:")).build(),
                new okhttp3.WebSocketListener() {
                    @Override
                    public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                        open = true;
                        listener.onOpen(WebSocket.this);
                    }

                    @Override
                    public void onMessage(okhttp3.WebSocket webSocket, String text) {
                        listener.onMessage(WebSocket.this, text);
                    }

                    @Override
                    public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
                        listener.onMessage(WebSocket.this, bytes.toByteArray());
                    }

                    @Override
                    public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                        open = false;
                        listener.onClosing(WebSocket.this, code, reason);
                        webSocket.close(code, reason);
                    }

                    @Override
                    public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                        listener.onClosed(WebSocket.this, code, reason);
                    }

                    @Override
                    public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                        if (open) {
                            open = false;
                            listener.onClosed(WebSocket.this, 1006, String.valueOf(t));
                        } else if (!cancelled && attempts++ < dispatcher.retryCount) {
                            RETRIES.schedule(() -> {
                                if (!cancelled) enqueue(listener);
                            }, dispatcher.retryIntervalMillis, TimeUnit.MILLISECONDS);
                        } else if (!cancelled) {
                            listener.onResponse(WebSocket.this, new HttpResponse(failureCode(t), String.valueOf(t)));
                        }
                    }
                });
    }

    private static int failureCode(Throwable t) {
        if (t instanceof UnknownHostException) return -6;
        if (t instanceof SocketTimeoutException || t instanceof ConnectException) return -8;
        if (t instanceof SSLException) return -11;
        return -1;
    }

    public boolean send(byte[] bytes) {
        return socket.send(ByteString.of(bytes));
    }

    public void cancel() {
        cancelled = true;
        open = false;
        if (socket != null) {
            socket.cancel();
        }
    }
}
