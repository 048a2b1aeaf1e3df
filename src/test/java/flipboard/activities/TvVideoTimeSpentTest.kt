/*
 * Checks what leaving the watch view reports: one SectionTimeSpentEvent for sid/tv with a positive
 * duration, and usage uploads for the video's progress, its play and the exit. uploaded() is true
 * when any single upload the stub server received contains all the given fragments. The video is
 * first played to the end, so the 0, 25, 50, 75 and 100 progress marks are all sent before the
 * back button is pressed.
 */
package flipboard.activities

import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import flipboard.gui.section.SectionEventBus
import flipboard.gui.section.SectionTimeSpentEvent
import org.junit.Assert.assertEquals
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
        val events = SectionEventBus.events().test()
        val player = controller.get().findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        api.awaitPlaying { player.playbackState == Player.STATE_ENDED }
        api.await { listOf(0, 25, 50, 75, 100).all { uploaded("\"progress\":$it}") } }

        controller.get().findViewById<View>(R.id.tv_video_back_button).performClick()
        controller.pause().stop().destroy()
        val spent = events.values().single() as SectionTimeSpentEvent
        assertEquals("sid/tv", spent.remoteId)
        assertEquals(true, spent.durationMillis > 0)
        api.await { uploaded("\"play\"", "\"count\":1", "\"viewed\":true", "\"item_id\":\"tv-3\"") && uploaded("\"exit\"", "\"time_spent\":") }
    }
}
