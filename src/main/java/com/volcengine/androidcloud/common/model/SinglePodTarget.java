/*
 * Single-pod counterpart of BatchPodTarget: the same account, product and credential strings, but
 * one podId instead of a set. Instances come only from the nested Builder. Its chained setters may
 * be called in any order before build() checks that all six fields are set.
 */
package com.volcengine.androidcloud.common.model;

import java.util.Objects;

public final class SinglePodTarget {
    private String accountId;
    private String productId;
    private String podId;
    // AK&SK
    private String ak;
    private String sk;
    private String token;

    public String getAccountId() {
        return accountId;
    }

    public String getAk() {
        return ak;
    }

    public String getPodId() {
        return podId;
    }

    public String getProductId() {
        return productId;
    }

    public String getSk() {
        return sk;
    }

    public String getToken() {
        return token;
    }

    public static final class Builder {
        /**
         * Created with the builder and filled in place by each setter.
         */
        private final SinglePodTarget request;

        public Builder() {
            request = new SinglePodTarget();
        }

        public Builder accountId(String accountId) {
            request.accountId = accountId;
            return this;
        }

        public Builder ak(String ak) {
            request.ak = ak;
            return this;
        }

        /**
         * Throws NullPointerException naming the first unset field in the order below. Empty
         * strings pass, and the returned object is the same one the setters wrote into.
         */
        public SinglePodTarget build() {
            Objects.requireNonNull(request.accountId, "accountId is null");
            Objects.requireNonNull(request.productId, "productId is null");
            Objects.requireNonNull(request.podId, "podId is null");
            Objects.requireNonNull(request.ak, "ak is null");
            Objects.requireNonNull(request.sk, "sk is null");
            Objects.requireNonNull(request.token, "token is null");
            return request;
        }

        public Builder podId(String podId) {
            request.podId = podId;
            return this;
        }

        public Builder productId(String productId) {
            request.productId = productId;
            return this;
        }

        public Builder sk(String sk) {
            request.sk = sk;
            return this;
        }

        public Builder token(String token) {
            request.token = token;
            return this;
        }
    }
}
