/*
 * Launches the home, whose ViewPager holds one page per section of the user. The user state file
 * in the rule's data folder is then rewritten to two sections and a RefreshUserRequest runs. After
 * that, the adapter drops to two pages, and page 1 shows the Sports feed.
 */
package flipboard.gui.board

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.ApiServerRule
import flipboard.service.FlipboardManager
import flipboard.service.RefreshUserRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theHomeShowsTheUsersSectionsAPageEachAndFollowsTheirState() {
        val home = api.launchHome()
        val pager = api.views<ViewPager>(home).single()

        assertEquals(listOf("News", "Photos", "Sports", "TV"), FlipboardManager.instance.user.sections.map { it.title })
        assertEquals(4, pager.adapter!!.count)
        // Awaited because the News feed text arrives after the page is built.
        api.await { api.views<TextView>(home).any { it.text == "City opens a new library" } }

        // Overwrites the served user state, so the refresh returns only News and Sports and drops
        // Photos and TV.
        File(api.data, "users/state.json").writeText("""{"data":{"tocSections":[{"remoteid":"sid/news","title":"News"},{"remoteid":"sid/sports","title":"Sports"}]}}""")
        FlipboardManager.instance.runUserRequest(RefreshUserRequest(FlipboardManager.instance.user))
        api.await { pager.adapter!!.count == 2 }
        // After the refresh, index 1 is Sports, and its Football item shows once that feed loads.
        pager.currentItem = 1
        api.await { api.views<TextView>(home).any { it.text == "Football" } }
    }
}
