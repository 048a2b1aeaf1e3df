/*
 * Runs the app's one-time startup from a ContentProvider, so initialize runs when the system
 * creates the provider. The provider's data methods return only null or 0. initialize sets up
 * logging, JSON types, FlipboardManager and networking, marks itself initialized, and then starts
 * Comscore, deferred setup and the ad SDKs. Any throwable is rethrown wrapped, with a wrong-thread
 * message when the call came from a thread other than the main one.
 */
package flipboard.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.facebook.ads.AudienceNetworkAds
import com.google.firebase.remoteconfig.e_2
import com.inmobi.sdk.InMobiSdk
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import core.app.BuildConfig
import core.json.JsonTypes
import core.network.NetworkSetup
import core.setup.DeferredSetup
import core.startup.StartupHooks
import f.d.c.c_2
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUsageManager
import flipboard.service.ThanksUrlProvider
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log2
import flipboard.widget.FlipboardWidgetManager
import org.json.JSONObject

/**
 * Initialize Flipboard components.
 */
class CoreInitializer : ContentProvider() {

    override fun onCreate(): Boolean {
        // The context is available once the system has attached the provider, which has happened
        // by the time it calls onCreate.
        initialize(context!!)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {

        /**
         * Set after the core managers exist but before the SDK setup. A failure in the ad setup
         * therefore still leaves it true, and a second initialize returns early.
         */
        var isInitialized: Boolean = false
            private set
        val isDebugMode: Boolean = false

        @JvmStatic
        fun initialize(context: Context) {
            if (isInitialized) {
                return
            }

            try {

                // The managers set up below get the application context. The raw context is still
                // passed to Stetho attach, StartupHooks and the ad SDKs.
                val appContext = context.applicationContext

                c_2.a(appContext)
                e_2.f().a()
                Log2.initialize(appContext)


                JsonTypes.register(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)

                BuildConfig.STETHO.install(appContext)
                // Handler() binds to the calling thread's Looper, so this call needs a thread that
                // has one. FlipboardManager must exist before NetworkSetup, which reads its
                // network client, and before the isBriefing checks below.
                FlipboardManager(appContext, Handler(), Thread.currentThread(), BuildConfig.STETHO.networkInterceptor()).initialize()
                NetworkSetup(appContext, FlipboardManager.instance.networkManager.client())

                // Initialize UsageManager
                UsageEvent.getUsageManager = { FlipboardUsageManager.instance }

                // Initialize any managers that need to hang on to the application context
                FlipboardWidgetManager(appContext)

                isInitialized = true

                // Only attached in debug mode
                if (isDebugMode) {
                    BuildConfig.STETHO.attach(context)
                }

                StartupHooks.onStart(context)
                // This only subscribes. Comscore starts on the first consent event from
                // ConsentManager.
                ComscoreHelper.start(appContext)
                DeferredSetup.execute()

                // Initialize Amazon
                AdRegistration.getInstance(if (FlipboardManager.instance.isBriefing()) "" else "", context)
                AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

                // MoPub is initialized unless the remote config disables mediation.
                if (!ThanksUrlProvider.config().disableMoPubMediation) {
                    // Initialize Mopub
                    MoPub.initializeSdk(context, SdkConfiguration.Builder(if (FlipboardManager.instance.isBriefing()) "" else "").build(), null)
                }

                // initialize inmobi sdk
                val json = JSONObject()
                json.put("InMobiSdk.IM_GDPR_CONSENT_AVAILABLE", false)
                json.put("", "0")
                InMobiSdk.init(context, "", json)

                // initialize Facebook Audience Network
                AudienceNetworkAds.initialize(context)
            } catch (t: Throwable) {
                // Off the main thread, the throwable is wrapped with a message naming both
                // threads. On the main thread the generic message is used. Both keep the original
                // throwable as the cause.
                if (Thread.currentThread() !== Looper.getMainLooper().thread) {
                    throw RuntimeException(
                            "Called from wrong thread (" + Thread.currentThread() + " instead of "
                                    + Looper.getMainLooper().thread + ")", t)
                }

                throw RuntimeException("Something went wrong while initializing", t)
            }

        }
    }
}
