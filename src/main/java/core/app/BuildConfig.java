package core.app;

import android.content.Context;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import okhttp3.Interceptor;

/** The app's build values. */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";

    /** Stetho, the debug bridge that shows the app's views, storage and HTTP traffic in Chrome. */
    public static final DebugBridge STETHO = new DebugBridge();

    public static final class DebugBridge {
        private boolean installed;

        public void install(Context context) {
            Stetho.initializeWithDefaults(context);
            installed = true;
        }

        /** Reports the HTTP traffic to Stetho's inspector while one is connected. */
        public Interceptor networkInterceptor() {
            return new StethoInterceptor();
        }

        /** Installs Stetho on a context that was started without it. */
        public void attach(Context context) {
            if (!installed) {
                install(context);
            }
        }
    }
}
