package flipboard.util

import flipboard.ApiServerRule
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import flipboard.service.RefreshUserRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Signs in to thanks with the subscription status, and reads the user's state anew. */
fun ApiServerRule.thanks(status: String, tvPitchEnabled: Boolean = false) {
    // connectService below needs user.uid!!, which would throw before the anonymous sign-in has
    // given a uid.
    await { FlipboardManager.instance.user.hasUid() }
    val user = FlipboardManager.instance.user
    // The server reads accounts/thanks.json when the connect call arrives and state.json at each
    // state request, so both are written before the calls.
    File(data, "accounts/thanks.json").writeText("""{"service": "thanks", "subscriptionStatus": "$status"}""")
    File(data, "users/state.json").writeText("""{"data": {"tvPitchEnabled": $tvPitchEnabled}}""")
    FlipboardManager.instance.flapClient.api.connectService(user.uid!!, "thanks").execute()
    var done = false
    // The refresh makes the app read the state anew, with tvPitchEnabled and the accounts the
    // server attached; await polls until the first emission sets done.
    FlipboardManager.instance.runUserRequest(RefreshUserRequest(user)).subscribe { _ -> done = true }
    await { done }
}

@RunWith(RobolectricTestRunner::class)
class FlipboardTvHelperTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theTvOffersFollowTheirPacingAndOverrides() {
        api.thanks("none", tvPitchEnabled = true)
        assertFalse(FlipboardTvHelper.shouldShowThanks())
        assertFalse(FlipboardTvHelper.shouldShowRedDot())
        // The red dot follows this settings switch, which is off at first, while shouldShowThanks
        // stays false.
        PreferencesHolder.settingsPreferences.edit().putBoolean("pref_key_show_thanks", true).commit()
        assertTrue(FlipboardTvHelper.shouldShowRedDot())

        // The watch-view offer comes on every third visit (config.json's pacing).
        val offers = (1..4).map { FlipboardTvHelper.incrementWatchViewVisitCount(); FlipboardTvHelper.shouldShowWatchViewCta() }
        // Visits 1, 2, 3 and 4 give false, false, true, false, so the offer shows on the third
        // visit only and not on every visit after it.
        assertEquals(listOf(false, false, true, false), offers)
        PreferencesHolder.settingsPreferences.edit().putBoolean("pref_key_watch_view_force_show_subscription_cta", true).commit()
        assertTrue(FlipboardTvHelper.shouldShowWatchViewCta())

        // The in-feed offer comes again a day after it was last seen.
        assertTrue(FlipboardTvHelper.shouldShowInFeedCta())
        FlipboardTvHelper.setInFeedCtaLastSeen()
        assertFalse(FlipboardTvHelper.shouldShowInFeedCta())
        // 86_400_001 ms is one day of 86,400,000 ms plus one, which puts the last sighting just
        // past a day ago; this key lives in userPreferences, not settingsPreferences.
        PreferencesHolder.userPreferences.edit().putLong("pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen",
                System.currentTimeMillis() - 86_400_001).commit()
        assertTrue(FlipboardTvHelper.shouldShowInFeedCta())

        // The takeover and the hint, once seen, come back only with their overrides.
        FlipboardTvHelper.setShouldShowTakeover(false)
        FlipboardTvHelper.setShouldShowPopoverHint(false)
        assertFalse(FlipboardTvHelper.shouldShowTakeover())
        assertFalse(FlipboardTvHelper.shouldShowPopoverHint())
        PreferencesHolder.settingsPreferences.edit().putBoolean("pref_key_should_show_flipboard_tv_home_takeover_override", true)
                .putBoolean("pref_key_should_show_flipboard_tv_home_popover_hint_override", true).commit()
        assertTrue(FlipboardTvHelper.shouldShowTakeover())
        assertTrue(FlipboardTvHelper.shouldShowPopoverHint())

        // A full subscriber is offered nothing.
        api.thanks("all")
        assertFalse(FlipboardTvHelper.shouldShowWatchViewCta() || FlipboardTvHelper.shouldShowTakeover() || FlipboardTvHelper.shouldShowInFeedCta())
    }
}
