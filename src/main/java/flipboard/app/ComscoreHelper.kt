package flipboard.app

import android.content.Context
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import core.app.BuildConfig
import core.toolbox.ObservableUtil
import flipboard.util.ErrorReporter
import flipboard.util.Log2
import j.a.a.e.e_2

object ComscoreHelper {
    private val logger = Log2.create("ComscoreHelper")

    fun start(context: Context) {
        ObservableUtil.background(ConsentManager.consentEvents.events())
                .c(ComscoreStarter(context))
                .b(ThrowableLogger)
                .k()
    }

    private class ComscoreStarter constructor(private val context: Context) : e_2<Any> {
        override fun accept(ignore: Any) {
            val staging = BuildConfig.BUILD_TYPE == "staging"
            if (staging) {
                logger.debug { "Start Comscore library " }
            }

            val comscoreConfig = PublisherConfiguration.Builder()
                    .publisherId("")
                    .build()

            val appConfig = Analytics.getConfiguration()
            appConfig.addClient(comscoreConfig)

            if (staging) {
                appConfig.enableImplementationValidationMode()
            }

            Analytics.start(context)
        }
    }

    private object ThrowableLogger : e_2<Throwable> {
        override fun accept(throwable: Throwable) {
            ErrorReporter.report(throwable, null)
        }
    }
}
