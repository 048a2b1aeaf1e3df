/*
 * Checks that a section with subsection tabs shows them in a bar that slides up as its list
 * scrolls. When the tabs fit, the bar leaves sideways drags to the pager, and clicking a tab
 * switches the content. The visible bar is chosen among all TopicSpaceSubsectionsBar views, and
 * its list is the single RecyclerView under the bar's parent.
 */
package flipboard.space

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import flipboard.ApiServerRule
import flipboard.gui.personal.FLViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicSpaceSubsectionsBarTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aSectionWithTabsShowsItsSubsectionsInABarThatSlidesAwayAsTheListScrolls() {
        val home = api.launchHome()
        val pager = api.views<FLViewPager>(home).single()
        pager.currentItem = 2
        // The third pager page is treated as loaded once its first headline shows.
        api.await { api.views<TextView>(home).any { it.text == "Derby ends in a draw" } }
        val bar = api.views<TopicSpaceSubsectionsBar>(home).single { it.visibility == View.VISIBLE }
        val tabs = api.all(bar).filterIsInstance<TextView>()
        assertEquals(listOf("Football", "Tennis"), tabs.map { it.text })
        assertTrue(tabs[0].isSelected)

        val list = api.all(bar.parent as View).filterIsInstance<RecyclerView>().single()
        list.scrollBy(0, 40)
        // Scrolling the list down by 40 pixels moves the bar up by the same 40, a translationY of
        // -40.
        assertEquals(-40f, bar.translationY)

        // The tabs fit, so a sideways drag over the bar is the pager's.
        assertFalse(bar.isScrollable())
        // canScroll is not public in ViewPager, so it is reached through reflection; the arguments
        // are the view, checkV true, dx 10, and x and y of 5.
        val canScroll = ViewPager::class.java.getDeclaredMethod("canScroll", View::class.java, Boolean::class.java,
                Int::class.java, Int::class.java, Int::class.java).apply { isAccessible = true }
        // false means no child claims the drag, so the pager takes it.
        assertEquals(false, canScroll.invoke(pager, bar, true, 10, 5, 5))

        tabs[1].performClick()
        api.await { api.views<TextView>(home).any { it.text == "Final goes to five sets" } }
        assertTrue(tabs[1].isSelected)
    }
}
