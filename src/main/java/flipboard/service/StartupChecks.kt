package flipboard.service

import android.app.Application
import flipboard.app.CoreInitializer

object StartupChecks {
    /**
     * The core is up before the application starts: its provider runs first on a device. A host
     * that starts no providers, such as a test runner, gets it started here.
     */
    fun perform(application: Application) {
        if (!CoreInitializer.isInitialized) {
            CoreInitializer.initialize(application)
        }
    }
}
