package com.belrazo.mepsdk;

/**
 * SDK-wide switches the host application sets when it starts.
 */
public class MepSdkConfig {
    private static volatile boolean featureEnabled;

    public static void setFeatureEnabled(boolean enabled) {
        featureEnabled = enabled;
    }
}
