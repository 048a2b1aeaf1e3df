/*
 * Stand-in for the builder of the consent-management library (see j_2), under the renamed names
 * that the app calls.
 */
package f.k.a;

import android.app.Activity;

public class k_2 {
    final Activity activity;
    j_2.f_2 uiReady;
    j_2.f_2 uiFinished;
    j_2.f_2 ready;
    j_2.f_2 error;

    k_2(Activity activity) {
        this.activity = activity;
    }

    /** The debug level: the stand-in logs nothing. */
    public k_2 a(j_2.g_2 debugLevel) {
        return this;
    }

    /** The staging campaign: the stand-in has one message for all. */
    public k_2 a(boolean staging) {
        return this;
    }

    /** The user's account id: the stand-in keeps consent on the device only. */
    public k_2 a(String authId) {
        return this;
    }

    public k_2 c(j_2.f_2 onConsentUiReady) {
        uiReady = onConsentUiReady;
        return this;
    }

    public k_2 b(j_2.f_2 onConsentUiFinished) {
        uiFinished = onConsentUiFinished;
        return this;
    }

    public k_2 a(j_2.f_2 onConsentReady) {
        ready = onConsentReady;
        return this;
    }

    public k_2 d(j_2.f_2 onError) {
        error = onError;
        return this;
    }

    public j_2 a() {
        return new j_2(this);
    }
}
