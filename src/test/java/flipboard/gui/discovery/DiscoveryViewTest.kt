/*
 * Opens Explore in a FragmentHostActivity and follows its content guide across connectivity
 * changes. Offline it shows no pages; a network callback then loads three groups, and the target
 * group picks the tab. The first page's list reads as active only while its page is current and
 * the host is resumed, and its rows open single-section homes. Later callbacks change nothing,
 * while a second opening of Explore refreshes the guide that the first host's pager shows.
 */
package flipboard.gui.discovery

import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import core.res.R
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.SectionListItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class DiscoveryViewTest {
    @get:Rule
    val api = ApiServerRule()

    /**
     * Calls onAvailable on every callback registered with the shadow network, standing in for a
     * connection coming up.
     */
    private fun connect() = api.network.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

    /**
     * A null target puts a null extra, which is how the last step opens Explore with no target
     * group.
     */
    private fun explore(target: String?) = Robolectric.buildActivity(FragmentHostActivity::class.java,
            FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_EXPLORE).putExtra("extra_content_guide_target_group_id", target)).setup()

    @Test
    fun exploreShowsAGuideGroupATabAndOpensItsSections() {
        api.await { FlipboardManager.instance.user.hasUid() }
        // Offline, Explore waits for a connection, then refreshes the guide; the target group selects its tab.
        api.online(false)
        val controller = explore("sports")
        val host = controller.get()
        val pager = host.findViewById<ViewPager>(R.id.fragment_discovery_explore_view_pager)
        api.settle()
        // After settling offline, the adapter is still empty: nothing loaded without a connection.
        assertEquals(0, pager.adapter!!.count)
        api.online(true)
        connect()
        api.await { pager.adapter!!.count == 3 }
        assertEquals(listOf("Top stories", "Sports", "People"), (0 until 3).map { pager.adapter!!.getPageTitle(it) })
        // Index 1 is Sports, the group named by the "sports" target.
        assertEquals(1, pager.currentItem)
        api.await { api.server.usage().any { it.contains("\"enter\"") && it.contains("\"search\"") } }
        // Opening Explore leaves this pref false, where its default here is true.
        assertFalse(FlipboardManager.instance.sharedPreferences.getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true))

        // The first page is paused only when leaving page 0; each enter resumes it.
        val first = (0 until pager.childCount).map { pager.getChildAt(it) as ListView }.single { (it.adapter.getItem(0) as SectionListItem).title == "News" }
        pager.currentItem = 0
        assertTrue(first.isActivated)
        pager.currentItem = 1
        assertFalse(first.isActivated)
        controller.pause().resume()
        pager.currentItem = 2
        // Going from page 1 to 2 does not leave page 0, so the resume from the lifecycle still
        // holds and the list reads as active.
        assertTrue(first.isActivated)

        // A section of the guide opens its page.
        pager.currentItem = 0
        // Row 1 of the first group is the Photos section, and its click starts a single-section
        // home carrying that section's Mode.
        first.performItemClick(first.getChildAt(1), 1, 1)
        val mode = shadowOf(host).nextStartedActivity.getSerializableExtra("extra_home_mode") as HomeCarouselActivity.Mode.SingleSection
        assertEquals("sid/photos", mode.remoteId)

        // Later connections refresh nothing.
        api.serve("contentGuide.json", """{"sections":[{"id":"top","title":"Top"},{"id":"games","title":"Games"},{"id":"people","title":"People"}]}""")
        // Ages the cache by two hours (2 * 60 * 60 * 1000 ms). Even so, the later callback leaves
        // the page titles as they were.
        api.ageCache(2 * 60 * 60 * 1000L)
        connect()
        api.settle()
        assertEquals("Sports", pager.adapter!!.getPageTitle(1))

        // Opening Explore online refreshes the guide; a target group that is gone leaves the tab alone.
        pager.currentItem = 2
        explore(null)
        // The first host's pager is checked, so the refresh from the second opening reaches it
        // too.
        api.await { pager.adapter!!.getPageTitle(1) == "Games" }
        // With no target group, the tab stays on 2, where it was set before.
        assertEquals(2, pager.currentItem)
    }
}
