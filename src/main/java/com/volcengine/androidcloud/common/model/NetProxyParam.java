/*
 * Immutable description of a network proxy for one pod: the server URL, auth token, proxy and
 * plugin types, and TLS file paths and server name. The constructor parses the URL once into an
 * android.net.Uri. The scheme, host, port and path getters read from that parsed form, while
 * getUrl and getServerFullPath work on the raw string.
 */
package com.volcengine.androidcloud.common.model;

import android.net.Uri;

public final class NetProxyParam {

    private final String podId;
    private final String url;
    /**
     * Parsed from url in the constructor so the getters below read the parts without parsing
     * again.
     */
    private final Uri uri;
    private final String authToken;
    private final String proxyType;
    private final String proxyPluginType;
    private final String tlsServerCertPath;
    private final String tlsClientCertPath;
    private final String tlsClientKeyPath;
    private final String tlsServerName;

    @Override
    public String toString() {
        // Prints every field except proxyPluginType and the parsed uri.
        StringBuilder sb = new StringBuilder("NetProxyParam{");
        sb.append("podId='").append(podId).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", authToken='").append(authToken).append('\'');
        sb.append(", proxyType='").append(proxyType).append('\'');
        sb.append(", tlsServerCertPath='").append(tlsServerCertPath).append('\'');
        sb.append(", tlsClientCertPath='").append(tlsClientCertPath).append('\'');
        sb.append(", tlsClientKeyPath='").append(tlsClientKeyPath).append('\'');
        sb.append(", tlsServerName='").append(tlsServerName).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public NetProxyParam(String podId, String url, String authToken, String proxyType,
                         String proxyPluginType, String tlsServerCertPath,
                         String tlsClientCertPath, String tlsClientKeyPath, String tlsServerName) {
        this.podId = podId;
        this.url = url;
        uri = Uri.parse(url);
        this.authToken = authToken;
        this.proxyType = proxyType;
        this.proxyPluginType = proxyPluginType;
        this.tlsServerCertPath = tlsServerCertPath;
        this.tlsClientCertPath = tlsClientCertPath;
        this.tlsClientKeyPath = tlsClientKeyPath;
        this.tlsServerName = tlsServerName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getPodId() {
        return podId;
    }

    public String getProxyPluginType() {
        return proxyPluginType;
    }


    public String getProxyType() {
        return proxyType;
    }

    public String getScheme() {
        return uri.getScheme();
    }

    public String getServerFullPath() {
        return url.replace(uri.getScheme() + "://" + uri.getAuthority(), "");
    }

    public String getServerHost() {
        return uri.getHost();
    }

    public String getServerPath() {
        return uri.getPath();
    }

    public int getServerPort() {
        // Uri.getPort returns -1 when the URL carries no explicit port, so in that case the caller
        // has to supply the default for the scheme.
        return uri.getPort();
    }

    public String getTlsClientCertPath() {
        return tlsClientCertPath;
    }

    public String getTlsClientKeyPath() {
        return tlsClientKeyPath;
    }

    public String getTlsServerCertPath() {
        return tlsServerCertPath;
    }

    public String getTlsServerName() {
        return tlsServerName;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }

}
