/*
 * Writes to Android's log under one base tag, adding the logger's name to the tag except for the
 * main logger. Debug output and the lambda form of i go out only when the logger is enabled and
 * initialize has marked the build debuggable. Formatted info, warnings and errors are always
 * written.
 */
package flipboard.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * A named logger. Debug output goes to Android's log only for an enabled logger in a debuggable
 * build; warnings always do.
 */
class Log2 private constructor(val name: String, private val enabled: Boolean) {

    /**
     * debuggable stays false until initialize runs, so debug output is dropped before then.
     */
    fun isLoggable(): Boolean = enabled && debuggable

    fun debug(message: () -> String) {
        if (isLoggable()) Log.d(tag(), message())
    }

    /** Java's form: the message is a format filled with the arguments. */
    fun debug(format: String, vararg args: Any?) {
        // String.format runs only when logging is on.
        if (isLoggable()) Log.d(tag(), String.format(format, *args))
    }

    fun info(format: String, vararg args: Any?) {
        Log.i(tag(), String.format(format, *args))
    }

    fun warning(throwable: Throwable, message: () -> String) {
        Log.w(tag(), message(), throwable)
    }

    fun warning(message: String) {
        Log.w(tag(), message)
    }

    fun error(throwable: Throwable) {
        Log.e(tag(), throwable.message, throwable)
    }

    fun i(message: () -> String) {
        if (isLoggable()) Log.i(tag(), message())
    }

    fun w(message: () -> String) {
        Log.w(tag(), message())
    }

    fun d(message: String) {
        if (isLoggable()) Log.d(tag(), message)
    }

    fun d(message: String, throwable: Throwable) {
        if (isLoggable()) Log.d(tag(), message, throwable)
    }

    /**
     * This is an identity check, so another logger named main still gets a suffixed tag.
     */
    private fun tag() = if (this === main) baseTag else "$baseTag: $name"

    companion object {
        const val baseTag = "app"
        private var debuggable = false

        @JvmField
        val main = Log2("main", true)

        @JvmStatic
        fun initialize(context: Context) {
            // Reads the app's debuggable flag once, and every logger shares it.
            debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        }

        @JvmStatic
        fun create(name: String) = Log2(name, true)

        @JvmStatic
        @JvmOverloads
        fun getLog(name: String, enabled: Boolean = true) = Log2(name, enabled)
    }
}
