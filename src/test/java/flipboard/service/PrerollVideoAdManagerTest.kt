/*
 * Checks when PrerollVideoAdManager hands out an ads loader for a pre-roll, and how that loader's
 * ad tag is built. Before each test the tv section is updated until it has items, and the manager
 * is subscribed to foreground changes. load() then asks for an ad and turns the stream's outcome
 * into the loader or null. The rules exercised are the minimum app version, a subscription
 * account, one request at a time, pacing seconds and percentage, and the first attempt after
 * returning to the foreground.
 */
package flipboard.service

import android.app.Activity
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrerollVideoAdManagerTest {
    @get:Rule
    val api = ApiServerRule()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup() }
    private val section by lazy { FlipboardManager.instance.user.getSectionById("sid/tv") }

    @Before
    fun loadTheTvSection() {
        api.await { FlipboardManager.instance.user.sections.isNotEmpty() }
        updateSection(section, false)
        api.await { section.items.isNotEmpty() }
        PrerollVideoAdManager.subscribeToForeground()
    }

    /** Asks for a pre-roll; the loader that the manager gives, or null. */
    private fun load(sectionId: String = "sid/tv", result: ((Any) -> Unit)? = null): ImaAdsLoader? {
        var loaded: Any? = null
        // onNext, onError and onComplete all set loaded, so the wait below ends whatever the
        // outcome; only an ImaAdsLoader is returned, and an error or Unit gives null.
        PrerollVideoAdManager.tryToLoadAd(activity.get(), sectionId, section.items[0]) {}.subscribe({ loaded = it; result?.invoke(it) }, { loaded = it }, { loaded = Unit })
        // Given a callback, load returns without waiting, so a second request can be made while
        // the first is still in flight.
        if (result == null) api.await { loaded != null }
        return loaded as? ImaAdsLoader
    }

    @Test
    fun aPrerollIsRefusedInFlightToSubscribersToOldVersionsWithinTheCapAndPastThePercentage() {
        val config = Config.instance
        // A minimum of "1.1" refuses the ad, while "1.0" lets the request past the version check.
        config.prerollVideoMinAppVersion = "1.1"
        assertNull(load())
        config.prerollVideoMinAppVersion = "1.0"
        // An account with service "thanks" and subscriptionStatus "all" also refuses the pre-roll
        // until it is removed.
        FlipboardManager.instance.user.addAccount(Account().apply { service = "thanks"; subscriptionStatus = "all" })
        assertNull(load())
        FlipboardManager.instance.user.removeAccount("thanks")

        // The first attempt since the app came to the foreground loads whatever the pacing, one at a time.
        var first: Any? = null
        load { first = it }
        assertNull(load())
        api.await { first != null }

        // After a STARTED event, the next request is refused while the configured pacing still
        // applies.
        PrerollVideoAdManager.onAdEvent(object : AdEvent {
            override fun getType() = AdEvent.AdEventType.STARTED
            override fun getAdData(): Map<String, String>? = null
        })
        assertNull(load())
        config.prerollVideoAdPacingMinSecondsBetweenAds = 0
        config.prerollVideoAdPacingPercentToCallAd = 0
        // With zero minimum seconds between ads, a call percentage of 0 refuses and 100 allows.
        assertNull(load())
        config.prerollVideoAdPacingPercentToCallAd = 100
        assertNotNull(load())
        config.prerollVideoAdPacingPercentToCallAd = 0
        // Pausing, stopping and starting the activity brings the app back to the foreground, so
        // the first attempt loads even at percentage 0.
        activity.pause().stop().start()
        assertNotNull(load())
    }

    @Test
    fun withoutAnAdFromTheAdServerTheLoaderAsksTheSectionsGamAdUnitAlone() {
        // With an empty ads list, the tag carries the section's ad unit in iu and the section's
        // values in cust_params.
        File(api.data, "ads/preroll.json").writeText("""{"ads": []}""")
        val adTag = load()!!.adTagUri
        assertEquals("/6499/example/tv", adTag.getQueryParameter("iu"))
        assertEquals("partner=partner-1&duration=1&section=sid/tv&tags=travel,cities", adTag.getQueryParameter("cust_params"))
        assertNull(load("sid/news")) // no ad unit
    }
}
