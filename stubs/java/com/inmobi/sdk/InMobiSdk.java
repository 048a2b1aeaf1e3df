/* Stand-in for InMobi's ad SDK, an ad service that is not rebuilt here: it keeps its settings and shows no ads. */
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {
    private static String accountId;
    private static JSONObject consent;

    public static void init(Context context, String account, JSONObject consentObject) {
        accountId = account;
        consent = consentObject;
    }
}
