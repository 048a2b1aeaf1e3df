/*
 * Checks the TV watch view: opening a video from the home screen's TV tab, the extras the tap
 * passes, the section feed shown with the player, and the orientation sensor listener the activity
 * adds and removes. It also provides helpers for the other TV tests. openTvVideo loads the TV
 * section and launches the player as a feed tap would, and buttons maps the shown buttons by their
 * text.
 */
package flipboard.activities

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import core.res.R
import flipboard.ApiServerRule
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import flipboard.service.updateSection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class TvVideoActivityTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aVideoItemOfTheTvSectionPlaysInTheWatchViewOverTheSection() {
        val home = api.launchHome()
        // Setting the pager to index 3 brings up the page whose rows include Morning run.
        api.views<ViewPager>(home).single().currentItem = 3
        api.await { api.views<TextView>(home).any { it.text == "Morning run" } }
        // A row is the parent of its title TextView, so clicking it acts as a tap on the item.
        val row = { title: String -> api.views<TextView>(home).first { it.text == title }.parent as View }

        row("Morning run").performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(listOf("sid/tv", "tv-3", api.server.baseUrl() + "v1/static/videos/clip.wav"),
                listOf(TvVideoActivity.EXTRA_SECTION_ID, TvVideoActivity.EXTRA_FEED_ITEM_ID, TvVideoActivity.EXTRA_VIDEO_URL).map { intent.getStringExtra(it) })
        // An accelerometer is registered in the shadow sensor manager before launch, so the
        // activity has a sensor to listen to; exactly one listener is expected while it runs.
        val sensors = shadowOf(api.app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val controller = Robolectric.buildActivity(TvVideoActivity::class.java, intent).setup()
        val tv = controller.get()
        assertEquals(1, sensors.listeners.size)
        // Launching counts one visit to the watch view in the user preferences.
        assertEquals(1, PreferencesHolder.userPreferences.getInt("pref_key_watch_view_visit_count", 0))
        assertEquals("Morning run", tv.findViewById<TextView>(R.id.tv_video_fullscreen_title).text)
        val feed = api.all(tv.findViewById(R.id.tv_video_feed_container)).filter { it.id == R.id.section_item_title }
        // The feed container lists the section's items in order, including the one now playing.
        assertEquals(listOf("The city in one minute", "This week on TV", "Morning run", "Baking bread"), feed.map { (it as TextView).text })
        val player = tv.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        // awaitPlaying waits until the clip, a wav file served by the stub server, reaches the
        // ended state.
        api.awaitPlaying { player.playbackState == Player.STATE_ENDED }

        // Closed, the player stops listening to the orientation sensor.
        controller.pause().stop().destroy()
        assertEquals(0, sensors.listeners.size)
    }
}

/** Opens the player on an item of the loaded TV section, with the extras that a tap in its page gives. */
internal fun ApiServerRule.openTvVideo(itemId: String): ActivityController<TvVideoActivity> {
    await { FlipboardManager.instance.user.sections.isNotEmpty() }
    val section = FlipboardManager.instance.user.getSectionById("sid/tv")
    // The section is loaded explicitly, and the helper waits for items so findItemById can supply
    // the video URL.
    updateSection(section, false)
    await { section.items.isNotEmpty() }
    // The extras are the video URL, section id, item id and nav-from feed; returning the
    // controller lets callers drive the lifecycle.
    return Robolectric.buildActivity(TvVideoActivity::class.java, Intent(app, TvVideoActivity::class.java).putExtra(TvVideoActivity.EXTRA_VIDEO_URL,
            section.findItemById(itemId)!!.videoUrl).putExtra(TvVideoActivity.EXTRA_SECTION_ID, "sid/tv")
            .putExtra(TvVideoActivity.EXTRA_FEED_ITEM_ID, itemId).putExtra(TvVideoActivity.EXTRA_NAV_FROM, "feed")).setup()
}

/** The player's buttons that show, by their text. */
internal fun ApiServerRule.buttons(activity: TvVideoActivity) = views<Button>(activity).filter { it.isShown }.associateBy { it.text.toString() }
