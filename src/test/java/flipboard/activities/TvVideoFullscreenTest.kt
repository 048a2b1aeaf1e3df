package flipboard.activities

import android.content.res.Configuration
import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
        val feed = tv.findViewById<View>(R.id.tv_video_feed_container)
        val title = tv.findViewById<View>(R.id.tv_video_fullscreen_title)
        val player = tv.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        api.awaitPlaying { player.duration > 0 }
        player.pause()
        player.seekTo(500)
        assertEquals(View.VISIBLE, feed.visibility)

        // Portrait, mid-video: the button switches the layout.
        api.buttons(tv).getValue("Fullscreen").performClick()
        assertEquals(View.GONE, feed.visibility)
        assertEquals(View.VISIBLE, title.visibility)
        api.buttons(tv).getValue("Exit fullscreen").performClick()
        assertEquals(View.VISIBLE, feed.visibility)
        assertEquals(View.GONE, title.visibility)

        // A rotation reaches the activity that handles it, not a new one.
        for ((qualifier, visibility) in listOf("land" to View.GONE, "port" to View.VISIBLE)) {
            RuntimeEnvironment.setQualifiers("+$qualifier")
            controller.configurationChange(Configuration(tv.resources.configuration))
            assertSame(tv, controller.get())
            assertEquals(visibility, feed.visibility)
        }
    }
}
