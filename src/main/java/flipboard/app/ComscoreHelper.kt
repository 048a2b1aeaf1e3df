/*
 * Starts the Comscore analytics library each time a consent event is emitted, with the event
 * stream passed through ObservableUtil.background. Each event adds a publisher client to the
 * global Analytics configuration and then calls Analytics.start. Stream errors go to
 * ErrorReporter.
 */
package flipboard.app

import android.content.Context
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import core.app.BuildConfig
import common.util.ObservableUtil
import flipboard.util.ErrorReporter
import flipboard.util.Log2
import io.reactivex.rxjava3.functions.Consumer

object ComscoreHelper {
    private val logger = Log2.create("ComscoreHelper")

    fun start(context: Context) {
        // The returned subscription is not kept, so it stays active for the life of the process.
        // CoreInitializer.initialize calls start after it has set its isInitialized flag.
        ObservableUtil.background(ConsentManager.consentEvents.events())
                .doOnNext(ComscoreStarter(context))
                .doOnError(ThrowableLogger)
                .subscribe()
    }

    private class ComscoreStarter constructor(private val context: Context) : Consumer<Any> {
        override fun accept(ignore: Any) {
            // Staging builds add debug logging and turn on implementation validation mode. Other
            // build types skip both.
            val staging = BuildConfig.BUILD_TYPE == "staging"
            if (staging) {
                logger.debug { "Start Comscore library " }
            }

            val comscoreConfig = PublisherConfiguration.Builder()
                    .publisherId("")
                    .build()

            val appConfig = Analytics.getConfiguration()
            // The client is added before Analytics.start, and each consent event adds another
            // client to the same global configuration.
            appConfig.addClient(comscoreConfig)

            if (staging) {
                appConfig.enableImplementationValidationMode()
            }

            Analytics.start(context)
        }
    }

    private object ThrowableLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // The error is reported with no message. After an error the Rx stream terminates, so
            // later consent events no longer start Comscore.
            ErrorReporter.report(throwable, null)
        }
    }
}
