// Stand-in for the com.bytedance.http client (not served): a GET request and its builder.
package com.bytedance.http;

import java.net.URI;
import java.net.URISyntaxException;

public final class HttpRequest {
    private final HttpUrl url;

    private HttpRequest(HttpUrl url) {
        this.url = url;
    }

    public HttpUrl url() {
        return url;
    }

    public static final class Builder {
        private String scheme = "https";
        private String host;
        private int port = -1;
        private String path = "";

        public Builder get() {
            return this;
        }

        public Builder wss() {
            scheme = "wss";
            return this;
        }

        public Builder addHost(String host) {
            this.host = host;
            return this;
        }

        public Builder addPathSegment(String segment) {
            path += segment.startsWith("/") ? segment : "/" + segment;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public HttpRequest build() {
            try {
                return new HttpRequest(new HttpUrl(new URI(scheme, null, host, port, path, null, null)));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
