package flipboard.util

import android.app.Application
import android.content.Context

/** The application context, for code that has no other. */
object AppContextHolder {
    lateinit var context: Context
        private set

    fun attach(application: Application) {
        context = application
    }
}
