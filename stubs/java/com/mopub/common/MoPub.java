/* Stand-in for MoPub's ad SDK, an ad service that is not rebuilt here: it keeps its settings and shows no ads. */
package com.mopub.common;

import android.content.Context;

public final class MoPub {
    private static SdkConfiguration configuration;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, Runnable onInitialized) {
        configuration = sdkConfiguration;
        if (onInitialized != null) {
            onInitialized.run();
        }
    }
}
