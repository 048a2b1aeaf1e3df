/* Stand-in for Amazon's ad SDK, an ad service that is not rebuilt here: it keeps its settings and shows no ads. */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;
    private static String[] mraidVersions = new String[0];
    private static MRAIDPolicy mraidPolicy;
    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
