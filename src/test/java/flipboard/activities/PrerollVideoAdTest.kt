package flipboard.activities

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PrerollVideoAdTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aVideoThatAllowsAPrerollPlaysAfterTheAdsOfTheAdServersBidAndOneThatDoesNotPlaysAtOnce() {
        val controller = api.openTvVideo("tv-1")
        val tv = controller.get()
        val player = tv.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        val loader = { ReflectionHelpers.getField<ImaAdsLoader?>(tv, "adMediaSource") }
        api.awaitPlaying { player.playbackState == Player.STATE_ENDED }
        val adTag = loader()!!.adTagUri
        assertEquals("/6499/example/tv", adTag.getQueryParameter("iu"))
        assertEquals("https://example.com/tv/1", adTag.getQueryParameter("url"))
        val targeting = adTag.getQueryParameter("cust_params")!!
        assertTrue(listOf("partner=partner-1", "section=sid/tv", "tags=travel,cities", "flcpm=2.50", "flid=ad-1", "preroll.xml").all { it in targeting })

        api.buttons(tv).getValue("Next").performClick()
        controller.newIntent(shadowOf(tv).nextStartedActivity)
        api.awaitPlaying { player.playbackState == Player.STATE_ENDED && player.currentPosition > 0 }
        assertNull(loader())
    }
}
