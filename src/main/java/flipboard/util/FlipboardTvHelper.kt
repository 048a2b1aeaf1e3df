package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardTvPitchActivity
import flipboard.activities.LoginSection
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Account
import flipboard.service.Config
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import flipboard.service.ServiceRegistry
import flipboard.service.ThanksUrlProvider
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import common.res.R
import core.toolbox.rx.EventStream
import core.toolbox.rx.ObserverAdapter
import common.util.ObservableUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.util.Locale

/**
 * Helper class for Flipboard TV.
 */
object FlipboardTvHelper {

    /**
     * There is a single relay for the whole process. It carries TvStateChanged when the account
     * state changes and TvSubscribed after a successful login.
     */
    private val eventRelay: EventStream<TvEvent> = EventStream()

    /**
     * Clears the Flipboard TV user prefs.
     */
    @JvmStatic
    fun clearTvPrefs() {
        // Removing the keys brings back their defaults. The red dot, popover hint and takeover
        // show again, the visit count restarts at 0, and the in-feed CTA becomes due at once.
        PreferencesHolder.userPreferences.edit().apply {
            remove("pref_key_should_show_flipboard_tv_home_red_dot")
            remove("pref_key_should_show_flipboard_tv_home_popover_hint")
            remove("pref_key_should_show_flipboard_tv_home_takeover")
            remove("pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen")
            remove("pref_key_watch_view_visit_count")
            apply()
        }
    }

    private fun isTvEligibleObservable(): Observable<Boolean> {
        // Without a Thanks account this emits false and skips the eligibility request.
        return if (getThanksAccount() == null) {
            Observable.just(false)
        } else {
            val flipboardTvEligible = FlipboardManager.instance.apiClient.client.isFlipboardTvEligible
            ObservableUtil.observe(flipboardTvEligible)
                    .map {
                        it.eligibility
                    }
        }
    }

    /**
     * Returns true if the user has a Thanks account.
     */
    @JvmStatic
    fun hasThanksAccount(): Boolean {
        return getThanksAccount() != null
    }

    private fun getThanksAccount(): Account? {
        return FlipboardManager.instance.user.getAccount("thanks")
    }

    @JvmStatic
    fun getShowThanksPref(): Boolean {
        return PreferencesHolder.settingsPreferences.getBoolean("pref_key_show_thanks", false)
    }

    /**
     * Returns true if Thanks should be shown.
     */
    @JvmStatic
    fun shouldShowThanks(): Boolean {
        // The settings pref alone enables Thanks. Otherwise the config flag must be on and the
        // device language must be English, which includes any English locale and not only the US.
        // The device must also either pass the non-Samsung flag or have its model listed for the
        // "thanks" service. A missing service or list counts as not listed.
        return getShowThanksPref() ||
                (Config.instance.showThanks
                        && Locale.getDefault().language == Locale.US.language
                        && (Config.instance.showThanksForNonSamsungDevices
                        || ServiceRegistry.servicesById["thanks"]?.whitelistedDeviceNames?.contains(Build.MODEL) == true))
    }

    /**
     * Sets the pref for the Flipboard TV home red dot.
     */
    fun setShouldShowRedDot(show: Boolean) {
        PreferencesHolder.userPreferences.edit().apply {
            putBoolean("pref_key_should_show_flipboard_tv_home_red_dot", show)
            apply()
        }
    }

    /**
     * Sets the pref for showing the Flipboard TV home takeover.
     */
    fun setShouldShowTakeover(show: Boolean) {
        PreferencesHolder.userPreferences.edit().apply {
            putBoolean("pref_key_should_show_flipboard_tv_home_takeover", show)
            apply()
        }
    }

    /**
     * Returns true if the Flipboard TV home red dot should be showing
     */
    fun shouldShowRedDot(): Boolean {
        // The pref defaults to true, so the red dot shows until it is explicitly set to false.
        return shouldShowThanks()
                && PreferencesHolder.userPreferences.getBoolean("pref_key_should_show_flipboard_tv_home_red_dot", true)
    }

    fun shouldShowWatchViewCta(): Boolean {
        // The CTA shows only on visits where the stored count equals the pacing. With pacing 3
        // that is every third visit, and with pacing 0 or 1 it is every visit. The settings
        // override bypasses the count but not the Thanks or subscriber checks.
        return shouldShowThanks() && !isFullSubscriber() &&
                (PreferencesHolder.settingsPreferences.getBoolean("pref_key_watch_view_force_show_subscription_cta", false) ||
                        PreferencesHolder.userPreferences.getInt("pref_key_watch_view_visit_count", 0) == Config.instance.flipboardTvWatchViewSubscriptionCtaDisplayPacing.coerceAtLeast(1))
    }

    /**
     * Returns true if the Flipboard TV home takeover should be shown
     */
    fun shouldShowTakeover(): Boolean {
        // The override pref bypasses only the stored flag. The Thanks and full-subscriber checks
        // still apply.
        return shouldShowThanks()
                && !isFullSubscriber()
                && (PreferencesHolder.settingsPreferences.getBoolean("pref_key_should_show_flipboard_tv_home_takeover_override", false) || PreferencesHolder.userPreferences.getBoolean("pref_key_should_show_flipboard_tv_home_takeover", true))
    }

    /**
     * Returns the text resource for the button
     */
    fun getTvButtonTextResId(): Int {
        // Users with no Thanks account get the "try free" text, since only status "none" counts as
        // no subscription.
        return if (isNoSubscription()) R.string.flipboard_tv_restart else R.string.flipboard_tv_try_free
    }

    /**
     * Increment the user's Flipboard TV watch view visit count
     */
    fun incrementWatchViewVisitCount() {
        val count = PreferencesHolder.userPreferences.getInt("pref_key_watch_view_visit_count", 0) + 1
        PreferencesHolder.userPreferences.edit().apply {
            // The count cycles 1..pacing and then wraps to 1, with pacing treated as at least 1.
            // With pacing 3 the stored values run 1, 2, 3, 1, 2, 3. With pacing 0 or 1 it stays at
            // 1.
            putInt("pref_key_watch_view_visit_count", if (count <= Config.instance.flipboardTvWatchViewSubscriptionCtaDisplayPacing.coerceAtLeast(1)) {
                count
            } else {
                1
            })
            apply()
        }
    }

    /**
     * Returns true if user is logged in to thanks but does not have a thanks subscription.
     */
    fun isNoSubscription(): Boolean {
        // This is false when there is no Thanks account.
        return getThanksAccount()?.subscriptionStatus == "none"
    }

    /**
     * Returns true if user has a complete Thanks subscription.
     */
    fun isFullSubscriber(): Boolean {
        return getThanksAccount()?.subscriptionStatus == "all"
    }

    fun setInFeedCtaLastSeen() {
        PreferencesHolder.userPreferences.edit().apply {
            putLong("pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen", System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Returns the relay of TvEvents
     */
    fun getEventRelay(): EventStream<TvEvent> {
        return eventRelay
    }

    /**
     * Sets the pref for showing the Flipboard TV home menu item popover help hint
     */
    fun setShouldShowPopoverHint(show: Boolean) {
        PreferencesHolder.userPreferences.edit().apply {
            putBoolean("pref_key_should_show_flipboard_tv_home_popover_hint", show)
            apply()
        }
    }

    /**
     * Returns true if the Flipboard TV home in-feed subscription CTA should be shown
     */
    fun shouldShowInFeedCta(): Boolean {
        // A last-seen time never set reads as 0, so the elapsed time is huge and the CTA shows at
        // once. Negative pacing is treated as 0. With pacing 86_400_000 the CTA shows again once
        // more than a day has passed since setInFeedCtaLastSeen.
        return shouldShowThanks()
                && !isFullSubscriber()
                && (PreferencesHolder.settingsPreferences.getBoolean("pref_key_should_show_flipboard_tv_home_in_feed_subscription_cta_override", false)
                || System.currentTimeMillis() - PreferencesHolder.userPreferences.getLong("pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen", 0) > Config.instance.flipboardTvInFeedSubscriptionCtaDisplayPacingMillis.coerceAtLeast(0))
    }

    /**
     * Returns true if the Flipboard TV home popover hint should be shown
     */
    fun shouldShowPopoverHint(): Boolean {
        // This also needs the session's TV pitch flag. The stored hint flag defaults to true.
        return shouldShowThanks()
                && FlipboardManager.instance.user.isTvPitchEnabled
                && !isFullSubscriber()
                && (PreferencesHolder.settingsPreferences.getBoolean("pref_key_should_show_flipboard_tv_home_popover_hint_override", false) || PreferencesHolder.userPreferences.getBoolean("pref_key_should_show_flipboard_tv_home_popover_hint", true))
    }

    fun openPitchActivity(context: Context) {
        // The pitch is shown only to users who can see Thanks and have not linked an account.
        if (shouldShowThanks() && getThanksAccount() == null) {
            FlipboardTvPitchActivity.start(context)
        }
    }

    /**
     * Opens the page for managing the Thanks subscription.
     */
    @JvmStatic
    fun openManageSubscription(context: Context, purchaseFlow: Boolean, navFrom: String) {
        val serverUrl = PreferencesHolder.settingsPreferences.getString("server_baseurl", "")
        // A null base URL counts as not staging. Dev URLs are used only on staging and only when
        // they are non-null.
        val staging = serverUrl?.contains("gumby") ?: false
        val manageSubscriptionUrlDev = ThanksUrlProvider.instance.manageThanksResubscriptionDevUrl
        val manageThanksSubscriptionsDevUrl = ThanksUrlProvider.instance.manageThanksSubscriptionsDevUrl
        val url = if (purchaseFlow) {
            if (manageSubscriptionUrlDev != null && staging) {
                ThanksUrlProvider.instance.manageThanksResubscriptionDevUrl
            } else {
                ThanksUrlProvider.instance.manageThanksResubscriptionUrl
            }
        } else {
            if (manageThanksSubscriptionsDevUrl != null && staging) {
                ThanksUrlProvider.instance.manageThanksSubscriptionsDevUrl
            } else {
                ThanksUrlProvider.instance.manageThanksSubscriptionsUrl
            }
        }
        ActivityNavigator.openUrl(context, context.getString(R.string.manage_subscription), url, navFrom)
    }

    @JvmStatic
    fun checkEligibilityAndLaunch(context: Context?) {
        val wasFullSubscriber = isFullSubscriber()
        // Emits false for users without a Thanks account, so an existing full subscriber whose
        // account is gone also counts as changed. The account is reset only when eligibility
        // differs from the status captured before the request.
        ObservableUtil.observe(isTvEligibleObservable())
                .doOnNext(Consumer { isTvEligible: Boolean? ->
                    // User either just subscribed or lost his/her subscription. Clear the account
                    // data and boot the user accordingly
                    if (isTvEligible != wasFullSubscriber) {
                        FlipboardManager.instance.resetAccount("thanks")
                        getEventRelay().emit(TvStateChanged())
                        if (isTvEligible == true && context != null) {
                            context.startActivity(HomeCarouselActivity.createIntent(context, "flipboard_tv_management", HomeCarouselActivity.Mode.Default()))
                        }
                    }
                })
                .subscribe(ObserverAdapter())
    }

    private fun handleThanksFlow(activity: FlipboardActivity, method: MethodEventData, navFrom: String, sectionId: String?, launchIfSubscribed: Boolean, shouldLaunchWatchView: Boolean, onBindWatchView: (() -> Unit)?) {
        // Branches on subscriptionStatus. "none" goes to purchase, "all" counts as subscribed, and
        // anything else, including no Thanks account, goes to the Thanks login.
        if (isNoSubscription()) {
            // user already has a thanks account and is able to subscribe, just send them to Thanks
            openManageSubscription(activity, true, navFrom)
        } else if (isFullSubscriber()) {
            if (launchIfSubscribed) {
                activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.Mode.Default()))
            }
            // Listeners are notified even when launchIfSubscribed is false.
            getEventRelay().emit(TvStateChanged())
        } else {
            val loginIntent = Intent(activity, ServiceLoginActivity::class.java)
            loginIntent.putExtra("service", "thanks")
            loginIntent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
            loginIntent.putExtra("viewSectionAfterSuccess", false)
            // 13371 is the request code of the Thanks login
            activity.startActivityForResult(loginIntent, 13371, object : FlipboardActivity.ActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    // Only a successful login continues; a cancelled login does nothing. The usage
                    // event is logged before any navigation, the callback or the TvSubscribed
                    // notification.
                    if (resultCode == Activity.RESULT_OK) {
                        // user login succeeded; log an event
                        val evt = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.general)
                        evt.set(CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                        evt.set(CommonEventData.method, method)
                        evt.set(CommonEventData.nav_from, navFrom)
                        evt.set(CommonEventData.section_id, sectionId)
                        evt.submit()

                        if (shouldLaunchWatchView) {
                            activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.Mode.Default()))
                        }
                        onBindWatchView?.invoke()
                        getEventRelay().emit(TvSubscribed())
                    }
                }
            })
        }
    }

    /**
     * Initiates the flow of converting a user to a Flipboard TV user.
     *
     * @param activity            the activity from which the function was called
     * @param method              the method via which the user called this function
     * @param navFrom             the nav event data
     * @param sectionId           the section ID
     * @param launchIfSubscribed        if true and the user is already subscribed, opens HomeCarouselActivity
     * @param shouldLaunchWatchView     if true, opens HomeCarouselActivity after a successful login
     * @param onBindWatchView           a function invoked after a successful login
     */
    fun startThanksFlow(activity: FlipboardActivity, method: MethodEventData, navFrom: String, sectionId: String? = null, launchIfSubscribed: Boolean = false, shouldLaunchWatchView: Boolean = false, onBindWatchView: (() -> Unit)? = null) {
        if (!FlipboardManager.instance.user.isLoggedIn) {
            AccountLoginActivity.launch(activity, navFrom, LoginSection()) {
                if (it.isSuccessful()) {
                    handleThanksFlow(activity, method, navFrom, sectionId, launchIfSubscribed, shouldLaunchWatchView, onBindWatchView)
                }
            }
        } else {
            handleThanksFlow(activity, method, navFrom, sectionId, launchIfSubscribed, shouldLaunchWatchView, onBindWatchView)
        }
    }

    fun showSubscriptionRoadblock(activity: FlipboardActivity, sectionId: String?, navFrom: String) {
        SubscriptionRoadblock(activity, sectionId, navFrom).show(activity, "flipboard_tv_subscription_roadblock")

        val evt = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        evt.set(CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
        evt.set(CommonEventData.nav_from, navFrom)
        evt.set(CommonEventData.section_id, sectionId)
        evt.submit(true)
    }
}
