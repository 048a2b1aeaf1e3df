/*
 * Checks how the watch view switches between showing the section feed and showing the video alone
 * with its fullscreen title. shown() reports the visibility of the feed container and of the title
 * as two booleans. The video is paused at 500 ms so the button is tried mid-video. Rotation is
 * then simulated by changing resource qualifiers and passing the new configuration to the
 * activity.
 */
package flipboard.activities

import android.content.res.Configuration
import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvVideoFullscreenTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun landscapeOrTheFullscreenButtonShowTheVideoAloneAndPortraitBringsBackTheWatchView() {
        val controller = api.openTvVideo("tv-3")
        val tv = controller.get()
        val shown = { listOf(R.id.tv_video_feed_container, R.id.tv_video_fullscreen_title).map { tv.findViewById<View>(it).visibility == View.VISIBLE } }
        val player = tv.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        api.awaitPlaying { player.duration > 0 }
        player.pause()
        player.seekTo(500)
        assertEquals(listOf(true, false), shown())

        // Portrait, mid-video: the button switches the layout.
        api.buttons(tv).getValue("Fullscreen").performClick()
        assertEquals(listOf(false, true), shown())
        api.buttons(tv).getValue("Exit fullscreen").performClick()
        assertEquals(listOf(true, false), shown())

        // The activity handles a rotation itself.
        for ((qualifier, feed) in listOf("land" to false, "port" to true)) {
            // The + prefix adds the orientation to the current qualifiers; landscape must hide the
            // feed and portrait show it again.
            RuntimeEnvironment.setQualifiers("+$qualifier")
            controller.configurationChange(Configuration(tv.resources.configuration))
            assertEquals(feed, shown()[0])
        }
    }
}
