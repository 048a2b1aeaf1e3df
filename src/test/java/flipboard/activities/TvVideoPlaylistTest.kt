/*
 * Checks that the first TV video plays after a pre-roll request built from the ad server's bid,
 * and that Next and Previous step through the section's video items. shown() pairs the fullscreen
 * title with whichever of Previous and Next are visible, so the first item offers only Next and
 * the last only Previous. Each Next or Previous starts a single-top intent that the test hands
 * back to the same activity through newIntent.
 */
package flipboard.activities

import android.content.Intent
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TvVideoPlaylistTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aVideoPlaysAfterItsPrerollAndNextAndPreviousPlayTheSectionsOtherVideosInThePlayerOnTop() {
        val controller = api.openTvVideo("tv-1")
        val tv = controller.get()
        val shown = { tv.findViewById<TextView>(R.id.tv_video_fullscreen_title).text to api.buttons(tv).keys.intersect(setOf("Previous", "Next")) }
        assertEquals("The city in one minute" to setOf("Next"), shown())
        // The first video allows a pre-roll: the loader asks GAM with the ad server's bid, then the video plays.
        val player = tv.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        api.awaitPlaying { player.playbackState == Player.STATE_ENDED }
        // adMediaSource is read by reflection; its adTagUri carries the ad request, and the lambda
        // gives null when the field is null.
        val ads = { ReflectionHelpers.getField<ImaAdsLoader?>(tv, "adMediaSource")?.adTagUri }
        assertEquals("/6499/example/tv", ads()!!.getQueryParameter("iu"))
        assertEquals("https://example.com/tv/1", ads()!!.getQueryParameter("url"))
        val targeting = ads()!!.getQueryParameter("cust_params")!!
        // The targeting string must contain each listed piece, including the flcpm and flid values
        // and the preroll.xml reference.
        assertEquals(true, listOf("partner=partner-1", "section=sid/tv", "tags=travel,cities", "flcpm=2.50", "flid=ad-1", "preroll.xml").all { it in targeting })

        // The post between the videos is not one of them.
        api.buttons(tv).getValue("Next").performClick()
        val next = shadowOf(tv).nextStartedActivity
        // From tv-1, Next skips the post in between and lands on tv-3, with media_player as
        // nav-from and tap as the start method.
        assertEquals(listOf("tv-3", "media_player", "tap"), listOf(TvVideoActivity.EXTRA_FEED_ITEM_ID, TvVideoActivity.EXTRA_NAV_FROM, "start_method").map { next.getStringExtra(it) })
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
        controller.newIntent(next)
        assertEquals("Morning run" to setOf("Previous", "Next"), shown())
        // After moving on there is no ad loader, so only the first video gets a pre-roll.
        assertEquals(null, ads())

        api.buttons(tv).getValue("Next").performClick()
        controller.newIntent(shadowOf(tv).nextStartedActivity)
        assertEquals("Baking bread" to setOf("Previous"), shown())
        api.buttons(tv).getValue("Previous").performClick()
        assertEquals("tv-3", shadowOf(tv).nextStartedActivity.getStringExtra(TvVideoActivity.EXTRA_FEED_ITEM_ID))
    }
}
