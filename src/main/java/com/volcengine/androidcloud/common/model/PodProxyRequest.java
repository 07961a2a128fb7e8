/*
 * Request to switch a proxy off or on for a batch of pods. It pairs a BatchPodTarget with a 0/1
 * status and, when the status is on, a string map of proxy settings. It is assembled through the
 * nested Builder, whose build() enforces the status range and the config requirement but leaves
 * target unchecked.
 */
package com.volcengine.androidcloud.common.model;

import java.util.Map;
import java.util.Objects;

public final class PodProxyRequest {
    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;
    // 开启代理时(proxyStatus=1)必传
    private Map<String, String> proxyConfig;
    // 开关，0关，1开
    private int proxyStatus;
    // 要批量操作的pod target
    private BatchPodTarget target;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PodProxyRequest{");
        sb.append(", proxyStatus=").append(proxyStatus);
        sb.append(", proxyConfig=").append(proxyConfig);
        sb.append('}');
        return sb.toString();
    }

    public Map<String, String> getProxyConfig() {
        return proxyConfig;
    }

    public int getProxyStatus() {
        return proxyStatus;
    }

    public BatchPodTarget getTarget() {
        return target;
    }

    public static final class Builder {
        private final PodProxyRequest request;

        public Builder() {
            // proxyStatus starts at 0, so a builder that never sets it yields an off request,
            // which needs no config.
            request = new PodProxyRequest();
        }

        public PodProxyRequest build() {

            // Runs before the range check: status 1 with no config throws NullPointerException,
            // while status 2 skips this test and fails below with IllegalArgumentException.
            if (request.proxyStatus == STATUS_ON) {
                Objects.requireNonNull(request.proxyConfig, "proxyConfig is required");
            }

            if (request.proxyStatus != STATUS_OFF && request.proxyStatus != STATUS_ON) {
                throw new IllegalArgumentException("proxyStatus must be 0 or 1");
            }
            return request;
        }

        public Builder proxyConfig(Map<String, String> proxyConfig) {
            request.proxyConfig = proxyConfig;
            return this;
        }

        public Builder proxyStatus(int proxyStatus) {
            request.proxyStatus = proxyStatus;
            return this;
        }

        public Builder target(BatchPodTarget target) {
            request.target = target;
            return this;
        }
    }
}
