package flipboard.activities

import android.content.Intent
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvVideoPlaylistTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun nextAndPreviousPlayTheSectionsOtherVideosInThePlayerOnTop() {
        val controller = api.openTvVideo("tv-1")
        val tv = controller.get()
        val title = tv.findViewById<TextView>(R.id.tv_video_fullscreen_title)
        val playlist = { api.buttons(tv).keys.intersect(setOf("Previous", "Next")) }
        assertEquals(setOf("Next"), playlist())

        // The post between the videos is not one of them.
        api.buttons(tv).getValue("Next").performClick()
        val next = shadowOf(tv).nextStartedActivity
        assertEquals("tv-3", next.getStringExtra(TvVideoActivity.EXTRA_FEED_ITEM_ID))
        assertEquals("media_player", next.getStringExtra(TvVideoActivity.EXTRA_NAV_FROM))
        assertEquals("tap", next.getStringExtra("start_method"))
        assertNotEquals(0, next.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)
        controller.newIntent(next)
        assertEquals("Morning run", title.text)
        assertEquals(setOf("Previous", "Next"), playlist())

        api.buttons(tv).getValue("Next").performClick()
        controller.newIntent(shadowOf(tv).nextStartedActivity)
        assertEquals("Baking bread", title.text)
        assertEquals(setOf("Previous"), playlist())
        val player = tv.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        api.awaitPlaying { player.playbackState == Player.STATE_ENDED }

        api.buttons(tv).getValue("Previous").performClick()
        assertEquals("tv-3", shadowOf(tv).nextStartedActivity.getStringExtra(TvVideoActivity.EXTRA_FEED_ITEM_ID))
    }
}
