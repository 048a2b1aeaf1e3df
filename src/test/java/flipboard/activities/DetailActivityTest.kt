package flipboard.activities

import android.content.Intent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.ApiServerRule
import flipboard.app.R
import flipboard.app.flipping.FlipView
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.item.WebDetailView
import flipboard.service.FlipboardManager
import flipboard.service.updateSection
import flipboard.util.ActivityNavigator
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @get:Rule
    val api = ApiServerRule()

    /** Opens the item of the news section in the reader, as a tap on it does. */
    private fun open(itemId: String): Pair<Intent, DetailActivity?> {
        val section = FlipboardManager.instance.user.sections[0]
        val home = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        ActivityNavigator.openItem(home, section, section.findItem(itemId)!!, "feed")
        val intent = shadowOf(home).nextStartedActivity
        return intent to if (intent.component?.className == DetailActivity::class.java.name) Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get() else null
    }

    @Test
    fun aTappedItemOpensInTheReaderThatRecordsTheOpenAndMarksItRead() {
        val home = api.launchHome()
        api.await { api.views<TextView>(home).any { it.text == "City opens a new library" } }
        (api.views<TextView>(home).first { it.text == "City opens a new library" }.parent as View).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(listOf("sid/news", "news-1", "launch"), listOf("sid", "extra_current_item", "flipboard_nav_from").map { intent.getStringExtra(it) })

        val reader = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        assertTrue(api.views<FlipView>(reader).single().getCurrentView().child is FlipmagDetailView)
        api.await { api.server.received().any { it.startsWith("markRead ") && "news-1" in it } }
        api.await { api.server.usage().any { "news-1" in it && "enter" in it } }
    }

    @Test
    fun eachKindOfItemHasItsView() {
        api.launchHome()
        val section = FlipboardManager.instance.user.sections[0]
        updateSection(section, true)
        api.await { section.items.size == 8 }
        val magazine = open("news-1").second!!
        val flipmag = api.views<FlipView>(magazine).single().getCurrentView().child as FlipmagDetailView
        api.await { flipmag.getPageCount() >= 3 }

        val image = open("news-4").second!!
        val gestures = ImageViewTouch::class.java.getDeclaredField("mGestureListener").apply { isAccessible = true }
        (gestures.get(api.views<ImageDetailView>(image).single().imageView) as GestureDetector.SimpleOnGestureListener).onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(image.isFinishing)

        val video = open("news-5").second!!
        api.views<VideoDetailView>(video).single().findViewById<View>(R.id.detail_video_play).performClick()
        assertEquals("flipboard.activities.TvVideoActivity", shadowOf(video).nextStartedActivity.component?.className)

        assertEquals(1, api.views<WebDetailView>(open("news-3").second!!).size)

        val (youtube, none) = open("news-6")
        assertEquals(YouTubePlayerActivity::class.java.name to "rye123?t=30", youtube.component?.className to youtube.getStringExtra("youtube_video_id"))
        assertEquals(null, none)
    }
}
