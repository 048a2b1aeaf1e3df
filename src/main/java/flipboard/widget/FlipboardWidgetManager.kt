package flipboard.widget

import android.content.Context

/** Holds the application context for the app's home-screen widgets. */
class FlipboardWidgetManager(val context: Context) {
    init {
        instance = this
    }

    companion object {
        lateinit var instance: FlipboardWidgetManager
            private set
    }
}
