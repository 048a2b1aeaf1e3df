package core.errors

import android.app.Application

/** Reports a crash with the app's crash-reporting values, then lets the platform's handler end the process. */
object UncaughtErrorHandler {
    fun install(application: Application, config: Map<String, String>, report: (Throwable, String?) -> Unit) {
        val platformHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            report(throwable, "Uncaught in ${application.packageName} on ${thread.name}: $config")
            platformHandler?.uncaughtException(thread, throwable)
        }
    }
}
