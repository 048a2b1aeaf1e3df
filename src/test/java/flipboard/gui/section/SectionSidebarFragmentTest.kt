/*
 * Checks that a section's magazines page lists that section's magazine group, and that tapping a
 * row starts the magazine's page with the navigation origin carried along. The author's page is
 * built first with HomeCarouselActivity, and the test waits until the section "auth/editors" has
 * its sidebar groups. Only then is FragmentHostActivity built with the section_id and nav_from
 * extras. The rows are read directly from the RecyclerView's laid-out children.
 */
package flipboard.gui.section

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionSidebarFragmentTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aSectionsMagazinesListItsMagazineGroupAndOpenTheMagazine() {
        api.await { FlipboardManager.instance.user.hasUid() }
        // The author's page loads the section, with its sidebar.
        Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(api.app, "feed",
                HomeCarouselActivity.Mode.SingleSection("auth/editors", "The Editors"))).setup()
        // The magazines host is built only after this wait, so the section it is given by id
        // already has non-null sidebarGroups when the page starts.
        api.await { FlipboardManager.instance.findSection("auth/editors")!!.sidebarGroups != null }

        val host = Robolectric.buildActivity(FragmentHostActivity::class.java, FragmentHostActivity.createIntent(api.app,
                FragmentHostActivity.FRAGMENT_SECTION_MAGAZINES).putExtra("section_id", "auth/editors").putExtra("nav_from", "profile")).setup().get()
        // Only children laid out so far are read, and each is cast to TextView, so a row of any
        // other view type would fail the cast instead of the assertion.
        val rows = api.views<RecyclerView>(host).single().let { list -> (0 until list.childCount).map { list.getChildAt(it) as TextView } }
        assertEquals(listOf("Best of the week", "Long reads"), rows.map { it.text.toString() })

        // The second row is "Long reads"; its click must start a single-section page for
        // "mag/long-reads", and the "nav_from" extra given to the host comes back under
        // "flipboard_nav_from".
        rows[1].performClick()
        val page = shadowOf(host).nextStartedActivity
        assertEquals("mag/long-reads", (page.getSerializableExtra("extra_home_mode") as HomeCarouselActivity.Mode.SingleSection).remoteId)
        assertEquals("profile", page.getStringExtra("flipboard_nav_from"))
    }
}
