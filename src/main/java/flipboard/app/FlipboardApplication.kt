/*
 * Sets up the application process. The base context is wrapped with any saved locale override, and
 * the override is reapplied on configuration changes. onCreate runs startup checks, service
 * bootstrap, app-context registration, crash handling and service registration, in that order.
 * startActivity adds FLAG_ACTIVITY_NEW_TASK so that starting an activity from the application
 * context does not fail.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import core.errors.UncaughtErrorHandler
import core.toolbox.AndroidUtil
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import flipboard.service.StartupChecks
import flipboard.util.AppContextHolder
import flipboard.util.ErrorReporter
import flipboard.util.Log2
import flipboard.util.ServiceBootstrap
import flipboard.util.ServiceRegistration

class FlipboardApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // The settings file is read straight from the base context because this runs before
        // onCreate.
        val preferences = base.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        super.attachBaseContext(LocaleHelper.applyLocaleOverride(base, preferences))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reapply the locale override
        LocaleHelper.applyLocaleOverride(this, PreferencesHolder.settingsPreferences)
        FlipboardManager.instance.onConfigurationChanged()
    }

    override fun onCreate() {
        AndroidUtil.checksEnabled = false

        super.onCreate()

        StartupChecks.perform(this)

        ServiceBootstrap.start(this, "")
        AppContextHolder.attach(this)

        // Uncaught errors are forwarded to ErrorReporter along with their message.
        UncaughtErrorHandler.install(this, FlipboardManager.instance.crashReportingConfig()) { throwable, message -> ErrorReporter.report(throwable, message) }
        ServiceRegistration.register(this, "")

    }

    override fun startActivity(intent: Intent) {
        val ex = IllegalArgumentException("Activity started from application context")
        Log2.main.warning(ex) {
            "Starting Activity from Application context, we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash"
        }
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws.
        // Every such call also logs a warning with a stack trace.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        super.startActivity(intent)
    }

}
