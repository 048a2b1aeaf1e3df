package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Typeface
import android.os.Handler
import android.view.View
import flipboard.activities.LaunchActivity
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.UserState
import flipboard.model.ValidSectionLink
import flipboard.util.Log2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.File

/**
 * The app-wide services: its context, network, API client, the API server's config files and the
 * user.
 */
class FlipboardManager(context: Context, private val handler: Handler, mainThread: Thread, networkInterceptor: Interceptor?) {
    val appContext: Context = context.applicationContext
    val cacheDir: File get() = appContext.cacheDir
    val assets: AssetManager get() = appContext.assets
    val networkManager: NetworkManager
    val flapClient: FlapClient
    private val configFiles = HashMap<String, ConfigFile>()

    @Volatile
    var user = User()
        private set

    init {
        instance = this
        val client = OkHttpClient.Builder().apply { networkInterceptor?.let { addNetworkInterceptor(it) } }.build()
        networkManager = NetworkManager(appContext, client)
        flapClient = FlapClient(client, appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "")
    }

    /** Reads the user that the user settings file keeps. */
    fun initialize() {
        val prefs = PreferencesHolder.userPreferences
        user = User(prefs.getString("uid", null), prefs.getBoolean("anonymous", true))
    }

    /**
     * Once the app has started, a user without an account gets an anonymous one from the API
     * server; then the user's state is synced.
     */
    fun createUserIfNeeded() {
        handler.post {
            if (user.hasUid()) {
                runUserRequest(SyncUserRequest(user))
            } else {
                Single.fromCallable { flapClient.api.createAnonymousUser().execute().body()!! }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ account ->
                            setUser(account)
                            runUserRequest(SyncUserRequest(account))
                        }, { Log2.main.warning(it) { "No account from the API server" } })
            }
        }
    }

    /**
     * Runs the request against the API server: a login makes the account that the sign-in gave the
     * app's user, a logout gives the user a new anonymous one; then the user's state is read and
     * handed to the user, telling of it with a UserStateChangedEvent. A forced sync loads the
     * sections' feeds again too. The Single gives the user once it is done.
     */
    fun runUserRequest(request: UserRequest): Single<User> {
        val done = Single.fromCallable {
            val account = if (request is LogoutUserRequest) flapClient.api.logout(request.user.uid!!).execute().body()!! else request.user
            account to flapClient.api.userState(account.uid!!).execute().body()!!
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { (account, state) ->
                    if (account !== user) {
                        setUser(account)
                    }
                    account.setState(state.data ?: UserState.Data())
                    if (request is SyncUserRequest && request.forceRefresh) {
                        updateSections(account.sections, false)
                    }
                    UserEventBus.instance.emit(UserStateChangedEvent())
                    account
                }.cache()
        done.subscribe({}, { Log2.main.warning(it) { "No user state from the API server" } })
        return done
    }

    /** Makes the account the app's user, as the user settings file keeps it. */
    private fun setUser(account: User) {
        PreferencesHolder.userPreferences.edit().putString("uid", account.uid).putBoolean("anonymous", account.isAnonymous()).apply()
        user = account
    }

    /** The user's accounts on other services and their sections, through the API server. */
    val socialService = SocialService()

    /** Signs the user in to the service through the API server and adds the account. */
    fun connectService(service: String): Single<Account> =
            Single.fromCallable { flapClient.api.connectService(user.uid!!, service).execute().body()!! }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { user.addAccount(it) }

    /** Signs the user out of the service, through the API server, and drops the account. */
    fun signOut(serviceId: String) {
        Single.fromCallable { flapClient.api.disconnectService(user.uid!!, serviceId).execute().body()?.close() ?: Unit }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user.removeAccount(serviceId) }, { Log2.main.warning(it) { "Signing out of $serviceId failed" } })
    }

    /** Signs out of the flipboard account: the user is anonymous again and the app starts anew. */
    fun signOutFlipboard(activity: Activity) {
        isUserLoggedOut = true
        runUserRequest(LogoutUserRequest(user)).doFinally { isUserLoggedOut = false }.subscribe({
            activity.startActivity(LaunchActivity.createIntent(activity, "sign_out").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }, {})
    }

    fun isSignOutDisabled(): Boolean = Config.instance.disableSignOut

    /** Reads the service's account from the API server again. */
    fun resetAccount(service: String) {
        runUserRequest(RefreshUserRequest(user))
    }

    /** The user's own account, once signed in. */
    val currentAccount: Account?
        get() = user.getAccount("flipboard")

    /** Whether a flip-layout section shows its items as a list on each page. */
    fun isFlipOSectionListEnabled(): Boolean = Config.instance.flipOSectionListEnabled

    fun isBriefing(): Boolean = appContext.packageName.endsWith(".briefing")

    /** Tablets show dialogs as popups. */
    fun usePopups(): Boolean = appContext.resources.configuration.smallestScreenWidthDp >= 600

    /** What a crash report tells of the app. */
    fun crashReportingConfig(): Map<String, String> = mapOf("version" to flapClient.version, "uid" to user.uid.toString())

    /** A new locale asks for the config files' copies in it. */
    fun onConfigurationChanged() = refreshConfigFiles(*synchronized(configFiles) { configFiles.keys.toTypedArray() })

    /** Loads the config files again in the background. */
    fun refreshConfigFiles(vararg filenames: String) = filenames.forEach { filename ->
        getConfigFile(filename).refresh().subscribeOn(Schedulers.io()).subscribe({}, { Log2.main.warning(it) { "Loading $filename failed" } })
    }

    fun getConfigFile(filename: String): ConfigFile = synchronized(configFiles) {
        configFiles.getOrPut(filename) { ConfigFile(StaticFileInfo.forFilename(filename)) }
    }

    /** The service of services.json, or a bare one with the id while the file is not in. */
    fun getConfigService(id: String): ConfigService = ServiceRegistry.servicesById[id] ?: ConfigService().also { it.id = id }

    val apiClient = ApiClient()

    /** The settings file. */
    val sharedPreferences: SharedPreferences
        get() = PreferencesHolder.settingsPreferences

    val defaultTypeface: Typeface = Typeface.DEFAULT

    val isBriefingPlus: Boolean
        get() = appContext.packageName.endsWith(".briefingplus")

    /** The Briefing app shows sections without following them. */
    val isFollowDisabled: Boolean
        get() = isBriefing()

    /** Whether the layout runs from right to left, so that start-aligned views sit at the end. */
    val isEndAligned: Boolean
        get() = appContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    val isShowLessEnabled: Boolean
        get() = Config.instance.showLessEnabled

    fun findSection(remoteId: String?): Section? = remoteId?.let { user.getSectionByLink(ValidSectionLink(it, null)) }
    /** Loads the API server's static file and hands it to the callback. */
    fun loadStaticFile(filename: String, callback: StaticFileLoader.ServicesCallback) = StaticFileLoader(StaticFileInfo.forFilename(filename), callback)

    fun runOnUiThread(runnable: Runnable) {
        handler.post(runnable)
    }

    /** Runs the work on a background thread. */
    fun runInBackground(runnable: Runnable) {
        Schedulers.io().scheduleDirect(runnable)
    }

    fun postOnMain(runnable: Runnable) = runOnUiThread(runnable)

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayMillis)
    }

    /** Whether items open with their extended content, such as related items, as config.json says. */
    fun isExtendedContentEnabled(): Boolean = Config.instance.extendedContentEnabled

    /** Whether services.json meters the service's items. */
    fun isMeteredService(service: String?): Boolean = service != null && getConfigService(service).meteringEnabled

    /** Items read but not yet told to the API server, by section. */
    private val readItems = LinkedHashMap<String, MutableList<String>>()

    /** Marks the item read; with no item, tells the API server of the section's items read since. */
    fun updateReadState(section: Section?, item: FeedItem?) {
        val sectionId = section?.sectionId ?: return
        if (item != null) {
            item.isRead = true
            item.id?.let { readItems.getOrPut(sectionId) { ArrayList() } += it }
        } else {
            readItems.remove(sectionId)?.let { ids -> apiClient.post("markRead", mapOf("section" to sectionId, "oid" to ids.joinToString(","))).subscribe({}, {}) }
        }
    }

    val recommendations = Recommendations()

    /** While the app has no account yet for its user. */
    fun isUserLoading(): Boolean = !user.hasUid()

    /** While the user signs out. */
    @Volatile
    var isUserLoggedOut = false
        private set

    fun isPinchToCloseEnabled(): Boolean = sharedPreferences.getBoolean("pref_key_pinch_to_close", true)

    /** The item that the user reads, and its section. */
    var currentSection: Section? = null
        private set
    var currentItem: FeedItem? = null
        private set

    fun setCurrentItem(section: Section?, item: FeedItem?) {
        currentSection = section
        currentItem = item
    }

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
            private set
    }
}
