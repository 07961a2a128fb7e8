/*
 * Holds the account, product, pod set and credential strings that pick out a batch of pods to act
 * on. Instances are made only through the nested Builder. Its setters may be called in any order
 * and return the builder for chaining. build() then checks that each of the six fields has been
 * set.
 */
package com.volcengine.androidcloud.common.model;

import java.util.Objects;
import java.util.Set;

public final class BatchPodTarget {
    private String accountId;
    private String productId;
    // pod列表
    private Set<String> podList;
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

    public Set<String> getPodList() {
        return podList;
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
         * Created once per builder; each setter writes straight into this instance instead of
         * buffering values.
         */
        private final BatchPodTarget request;

        public Builder() {
            request = new BatchPodTarget();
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
         * Throws NullPointerException naming the first unset field, in the order below, and
         * otherwise returns the very object the setters filled rather than a new copy.
         */
        public BatchPodTarget build() {
            Objects.requireNonNull(request.accountId, "accountId is null");
            Objects.requireNonNull(request.productId, "productId is null");
            // Only null is rejected, so an empty set passes and a target with no pods can still be
            // built.
            Objects.requireNonNull(request.podList, "podList is null");
            Objects.requireNonNull(request.ak, "ak is null");
            Objects.requireNonNull(request.sk, "sk is null");
            Objects.requireNonNull(request.token, "token is null");
            return request;
        }

        public Builder podList(Set<String> podList) {
            request.podList = podList;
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
