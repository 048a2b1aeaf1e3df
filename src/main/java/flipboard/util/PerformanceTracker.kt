package flipboard.util

import android.os.SystemClock

/** Times the app's start: how long until its first screen was ready. */
object PerformanceTracker {
    /** Milliseconds from the process start to the first screen ready; 0 before. */
    var screenReadyMillis = 0L
        private set

    @JvmStatic
    fun markScreenReady() {
        if (screenReadyMillis == 0L) {
            screenReadyMillis = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()
            Log2.main.debug { "first screen ready after $screenReadyMillis ms" }
        }
    }
}
