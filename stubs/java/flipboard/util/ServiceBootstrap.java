/*
 * Stand-in for an outside service that the application starts with a key that the code hides;
 * which service it is, the files do not say. It keeps the application and the key.
 */
package flipboard.util;

import android.app.Application;

public final class ServiceBootstrap {
    private static Application application;
    private static String key;

    public static void start(Application app, String serviceKey) {
        application = app;
        key = serviceKey;
    }
}
