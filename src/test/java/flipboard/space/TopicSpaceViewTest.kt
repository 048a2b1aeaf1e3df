/*
 * Checks a flip section on home. An upward swipe flips to the next page and a downward swipe flips
 * back, with the home's activeFlipView following. The pull-to-refresh spinner stops after each
 * section update, whether or not the feed file is there. swipe() sends a down, move and up event
 * at x 100, all stamped with the same time.
 */
package flipboard.space

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import flipboard.ApiServerRule
import flipboard.app.flipping.FlipView
import flipboard.gui.PullToRefreshLayout
import flipboard.service.FlipboardManager
import flipboard.service.updateSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TopicSpaceViewTest {
    @get:Rule
    val api = ApiServerRule()

    private fun swipe(view: View, fromY: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to fromY, MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
    }

    @Test
    fun aFlipSectionFlipsOnASwipeAndItsPullToRefreshSpinnerFollowsTheUpdates() {
        val home = api.launchHome()
        val section = FlipboardManager.instance.user.sections[1]
        api.views<ViewPager>(home).single().currentItem = 1
        // The section's flip view is ready once it reports 4 pages.
        api.await { api.views<FlipView>(home).any { it.numberOfPages == 4 } }
        val flip = api.views<FlipView>(home).single()
        val progress = mutableListOf<Float>()
        // Every progress value is recorded; a last value of 1 means the flip ran to its end.
        flip.addFlipProgressListener { value, _, _ -> progress += value }

        swipe(flip, 400f, 100f)
        assertEquals(1, flip.currentViewIndex)
        assertEquals(1f, progress.last())
        // activeFlipView is this view while it is past its first page, and null again back on page
        // 0.
        assertSame(flip, home.activeFlipView)
        swipe(flip, 100f, 400f)
        assertEquals(0, flip.currentViewIndex)
        assertNull(home.activeFlipView)

        val refresh = flip.parent as PullToRefreshLayout
        // The spinner is turned on by hand, and the section update must turn it off.
        refresh.isRefreshing = true
        updateSection(section, false)
        api.await { !refresh.isRefreshing }
        // With the feed file deleted, the update still stops the spinner, and the section keeps 3
        // items.
        File(api.data, "feeds/sid_photos.json").delete()
        refresh.isRefreshing = true
        updateSection(section, false)
        api.await { !refresh.isRefreshing }
        assertEquals(3, section.items.size)
    }
}
