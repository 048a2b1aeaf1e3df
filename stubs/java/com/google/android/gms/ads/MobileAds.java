/*
 * Stand-in for Google's mobile ads SDK, which is not served here, under the renamed names the app
 * calls: a(context) starts it, a(context, adUnitId) opens its debug menu, here a plain dialog that
 * names the ad unit. It loads no ads.
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /** Starts the SDK; the stand-in has nothing to start. */
    public static void a(Context context) {
    }

    public static void a(Context context, String adUnitId) {
        new AlertDialog.Builder(context).setTitle("Ad debug menu").setMessage("Ad unit " + adUnitId).setPositiveButton(android.R.string.ok, null).show();
    }
}
