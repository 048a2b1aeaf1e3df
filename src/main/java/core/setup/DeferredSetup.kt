package core.setup

import android.os.Handler
import android.os.Looper
import flipboard.service.FlipboardManager

/** Work that waits until the app has started: loading the API server's config files anew. */
object DeferredSetup {
    fun execute() {
        Handler(Looper.getMainLooper()).post {
            FlipboardManager.instance.refreshConfigFiles("config.json", "services.json")
        }
    }
}
