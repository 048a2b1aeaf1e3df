/* Stand-in for Facebook's Audience Network ad SDK, an ad service that is not rebuilt here: it shows no ads. */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
