// Stand-in for the com.bytedance.http client (not served): a request's address.
package com.bytedance.http;

import java.net.URI;

public final class HttpUrl {
    private final URI uri;

    HttpUrl(URI uri) {
        this.uri = uri;
    }

    public URI uri() {
        return uri;
    }
}
