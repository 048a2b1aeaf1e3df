/*
 * Checks a suggested-people page end to end. Users page in with a loading row after them, each row
 * has a follow button, and a row opens the person's section. Scrolling to the loading row loads
 * further pages until none are left. The page is the child UserListFragment with serviceId
 * "flipboard". Its RecyclerView and adapter are read from the page's view, and follow requests are
 * checked in api.server.received().
 */
package flipboard.gui.section

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import core.R
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserListFragmentTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun suggestedPeoplePageInWithAFollowButtonEachAndOpenTheirSections() {
        api.await { FlipboardManager.instance.user.hasUid() }
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java,
                FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_FIND_FRIENDS)).setup().get()
        val page = host.supportFragmentManager.fragments.filterIsInstance<UserSuggestionsFragment>().single()
                .childFragmentManager.fragments.map { it as UserListFragment }.single { it.serviceId == "flipboard" }
        api.await { page.users.size == 5 }
        val list = page.requireView().findViewById<RecyclerView>(R.id.user_list_view)
        val adapter = list.adapter!!
        // A loading row follows the users while more can load.
        assertEquals(6, adapter.itemCount)
        // settle() lets rows bind, so view holders can be found by adapter position below.
        api.settle()
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun text(position: Int, id: Int) = row(position).findViewById<TextView>(id)
        assertEquals("The Editors", text(0, R.id.title).text.toString())
        // Index 2 of compoundDrawablesRelative is the end drawable: the first row's title has one,
        // and the third row's title has none.
        assertNotNull(text(0, R.id.title).compoundDrawablesRelative[2])
        assertNull(text(2, R.id.title).compoundDrawablesRelative[2])

        // A follow updates the rows of that person.
        text(0, R.id.follow_button).performClick()
        api.await { page.users[0].isFollowingAuthor }
        // The follow request is matched by its "follow " prefix and the section=auth/editors
        // parameter.
        assertTrue(api.server.received().any { it.startsWith("follow ") && it.contains("section=auth/editors") })

        // A row opens the person's section.
        row(0).performClick()
        val opened = shadowOf(host).nextStartedActivity.getSerializableExtra("extra_home_mode")
        assertEquals("auth/editors", (opened as HomeCarouselActivity.Mode.SingleSection).remoteId)

        // Scrolling to the loading row loads the next page, until the last, with no loading row.
        api.await {
            list.scrollToPosition(adapter.itemCount - 1)
            !page.hasMore
        }
        // 12 users and 12 items: after the last page no loading row is added.
        assertEquals(12, page.users.size)
        assertEquals(12, adapter.itemCount)
    }
}
