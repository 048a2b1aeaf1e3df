/*
 * Stand-in for Firebase Remote Config, called under this renamed name: Firebase's services are not
 * rebuilt here. Activating it fetches nothing; the app's settings come from the API server's
 * config.json.
 */
package com.google.firebase.remoteconfig;

public final class e_2 {
    private static final e_2 instance = new e_2();
    private boolean activated;

    public static e_2 f() {
        return instance;
    }

    public void a() {
        activated = true;
    }
}
