package core.startup

import android.content.Context
import flipboard.service.FlipboardManager

/** Runs once the app's core is up. */
object StartupHooks {
    fun onStart(context: Context) {
        // A first start gets the user an account from the API server.
        FlipboardManager.instance.createUserIfNeeded()
    }
}
