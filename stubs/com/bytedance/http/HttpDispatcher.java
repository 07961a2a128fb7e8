// Stand-in for the com.bytedance.http client (not served), handing on to OkHttp. The system
// property "bytedance.http.host.<host>" (e.g. ws://127.0.0.1:9000) sends a host's requests to an
// address on this machine instead.
package com.bytedance.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class HttpDispatcher {
    final OkHttpClient client;
    final int retryCount;
    final long retryIntervalMillis;

    private HttpDispatcher(Builder builder) {
        client = new OkHttpClient.Builder().connectTimeout(builder.connectTimeoutMillis, TimeUnit.MILLISECONDS).build();
        retryCount = builder.retryCount;
        retryIntervalMillis = builder.retryIntervalMillis;
    }

    public WebSocket newWebSocket(HttpRequest request) {
        return new WebSocket(this, request);
    }

    public static final class Builder {
        private int retryCount;
        private long retryIntervalMillis;
        private long connectTimeoutMillis = 10_000;

        public Builder retryCount(int count) {
            retryCount = count;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            connectTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder logger(boolean enabled) {
            return this;
        }

        public HttpDispatcher build() {
            return new HttpDispatcher(this);
        }
    }
}
