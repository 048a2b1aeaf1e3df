package flipboard.service

import android.app.Activity
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import flipboard.ApiServerRule
import flipboard.model.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrerollVideoAdManagerTest {
    @get:Rule
    val api = ApiServerRule()
    private lateinit var activity: ActivityController<Activity>
    private lateinit var item: FeedItem

    @Before
    fun openTheTvSection() {
        api.await { FlipboardManager.instance.user.sections.isNotEmpty() }
        val section = FlipboardManager.instance.user.getSectionById("sid/tv")
        updateSection(section, false)
        api.await { section.items.isNotEmpty() }
        item = section.findItemById("tv-1")!!
        PrerollVideoAdManager.subscribeToForeground()
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    /** The loader that the manager gives, or null when it gives none. */
    private fun load(sectionId: String = "sid/tv"): ImaAdsLoader? {
        var result: Any? = null
        PrerollVideoAdManager.tryToLoadAd(activity.get(), sectionId, item) {}.subscribe({ result = it }, { result = it }, { result = Unit })
        api.await { result != null }
        return result as? ImaAdsLoader
    }

    @Test
    fun aPrerollIsRefusedInFlightToSubscribersToOldVersionsWithinTheCapAndPastThePercentage() {
        val config = Config.instance
        config.prerollVideoMinAppVersion = "1.1"
        assertNull(load())
        config.prerollVideoMinAppVersion = "1.0"

        FlipboardManager.instance.user.addAccount(Account().apply { service = "thanks"; subscriptionStatus = "all" })
        assertNull(load())
        FlipboardManager.instance.user.removeAccount("thanks")

        // The first attempt since the app came to the foreground loads whatever the pacing.
        var first: Any? = null
        PrerollVideoAdManager.tryToLoadAd(activity.get(), "sid/tv", item) {}.subscribe { first = it }
        assertNull(load())
        api.await { first != null }

        PrerollVideoAdManager.onAdEvent(object : AdEvent {
            override fun getType() = AdEvent.AdEventType.STARTED
            override fun getAdData(): Map<String, String>? = null
        })
        assertNull(load())
        config.prerollVideoAdPacingMinSecondsBetweenAds = 0
        config.prerollVideoAdPacingPercentToCallAd = 0
        assertNull(load())
        config.prerollVideoAdPacingPercentToCallAd = 100
        assertNotNull(load())

        config.prerollVideoAdPacingPercentToCallAd = 0
        activity.pause().stop().start()
        assertNotNull(load())
    }

    @Test
    fun withoutAnAdFromTheAdServerTheLoaderAsksTheSectionsGamAdUnitAlone() {
        File(api.data, "ads/preroll.json").writeText("""{"ads": []}""")
        val adTag = load()!!.adTagUri
        assertEquals("/6499/example/tv", adTag.getQueryParameter("iu"))
        assertFalse("fl" in adTag.getQueryParameter("cust_params")!!)

        // A section without an ad unit has no pre-roll.
        assertNull(load("sid/news"))
    }
}
