/*
 * Stand-in for the Firebase app, called under this renamed name: Firebase's services are not
 * rebuilt here. It keeps the application context that it is started with.
 */
package f.d.c;

import android.content.Context;

public final class c_2 {
    private static Context context;

    public static void a(Context appContext) {
        context = appContext;
    }
}
