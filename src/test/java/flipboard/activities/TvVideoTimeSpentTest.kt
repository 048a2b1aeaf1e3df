package flipboard.activities

import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import flipboard.gui.section.SectionEventBus
import flipboard.gui.section.SectionTimeSpentEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvVideoTimeSpentTest {
    @get:Rule
    val api = ApiServerRule()

    private fun uploaded(vararg parts: String) = api.server.usage().any { upload -> parts.all { it in upload } }

    @Test
    fun leavingReportsTheTimeInTheSectionAndTheVideosProgressAndPlayTime() {
        val controller = api.openTvVideo("tv-3")
        val tv = controller.get()
        val events = SectionEventBus.events().test()
        val player = tv.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        api.awaitPlaying { player.playbackState == Player.STATE_ENDED }
        api.await { uploaded("\"progress\"", "\"progress\":100") }
        assertTrue(listOf(0, 25, 50, 75).all { uploaded("\"progress\":$it}") })

        tv.findViewById<View>(R.id.tv_video_back_button).performClick()
        controller.pause().stop().destroy()
        val spent = events.values().single() as SectionTimeSpentEvent
        assertEquals("sid/tv", spent.remoteId)
        assertTrue(spent.durationMillis > 0)
        api.await { uploaded("\"play\"", "\"time_spent\":", "\"count\":1", "\"viewed\":true", "\"item_id\":\"tv-3\"") }
        api.await { uploaded("\"exit\"", "\"time_spent\":") }
    }
}
