/*
 * Stand-in for an outside service that the application registers with, with a key that the code
 * hides; which service it is, the files do not say. It keeps the application and the key.
 */
package flipboard.util;

import android.app.Application;

public final class ServiceRegistration {
    private static Application application;
    private static String key;

    public static void register(Application app, String serviceKey) {
        application = app;
        key = serviceKey;
    }
}
