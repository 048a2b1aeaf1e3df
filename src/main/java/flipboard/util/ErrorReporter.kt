package flipboard.util

import android.util.Log

/** Reports errors that the app caught or could not recover from to the log. */
object ErrorReporter {
    @JvmStatic
    fun report(throwable: Throwable?, message: String?) {
        Log.e(Log2.baseTag, message ?: throwable?.message ?: "error", throwable)
    }
}
