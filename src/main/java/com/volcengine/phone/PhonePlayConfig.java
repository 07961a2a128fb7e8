package com.volcengine.phone;

import android.view.ViewGroup;

/**
 * What VePhoneEngine.start plays: the user, keys and token, the pod, where to render it, and the
 * pod's location and light-sensor switches and initial window size.
 */
public class PhonePlayConfig {
    /**
     * The values the cloud-phone service plays with.
     */
    public static class CloudConfig {
        public String userId;
        public String ak;
        public String sk;
        public String token;
        public String productId;
        public String podId;
        public ViewGroup container;
        public boolean enableLocationService;
        public boolean enableLightSensor;
        public int remoteWindowWidth;
        public int remoteWindowHeight;

        /**
         * The product the pod belongs to.
         */
        public String getAppId() {
            return productId;
        }
    }

    private final CloudConfig cloudConfig;

    public PhonePlayConfig(CloudConfig cloudConfig) {
        this.cloudConfig = cloudConfig;
    }

    public CloudConfig getCloudConfig() {
        return cloudConfig;
    }
}
