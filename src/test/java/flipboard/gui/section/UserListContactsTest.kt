/*
 * Checks that the contacts page of find friends looks up contact addresses in batches, loading
 * each next batch as its loading row is scrolled into view. It ends with only the matched users
 * and no loading row. Addresses are added to api.contacts in a fixed order before the host is
 * built, so each batch boundary falls at a known contact. The page is then found among
 * UserSuggestionsFragment's child pages by its list type.
 */
package flipboard.gui.section

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import core.R
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.service.FlipboardManager
import flipboard.service.SocialService.SuggestedListType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserListContactsTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theContactsPageLooksUpTheContactsAddressesABatchAtATime() {
        api.await { FlipboardManager.instance.user.hasUid() }
        // A batch is 50 addresses (config.json): the 50th contact's three, dina's the 51st, make it 52; bob's is in the next.
        api.contacts.add("ann@example.com")
        // Ann plus these 48 make 49 contacts, so the carl/dina/dan contact added next is the 50th.
        repeat(48) { api.contacts.add("friend$it@example.org") }
        api.contacts.add("carl@example.org", "dina@example.com", "dan@example.org")
        // Ten more contacts push bob's entry well past the first batch.
        repeat(10) { api.contacts.add("other$it@example.org") }
        // Bob's contact also carries an empty address; the expected result has no user for it.
        api.contacts.add("bob@example.com", "")
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java,
                FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_FIND_FRIENDS)).setup().get()
        // The pager is moved to its third page, and settle() lets pending work run before the page
        // is looked up.
        host.findViewById<ViewPager>(R.id.suggested_users_pager).currentItem = 2
        api.settle()
        val page = host.supportFragmentManager.fragments.filterIsInstance<UserSuggestionsFragment>().single()
                .childFragmentManager.fragments.map { it as UserListFragment }.single { it.listType == SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL }
        val list = page.requireView().findViewById<RecyclerView>(R.id.user_list_view)
        // Lookups answer no page key: the next batch loads at the loading row, until no contacts are left.
        api.await {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            !page.hasMore && !page.loading
        }
        assertEquals(listOf("Ann Archer", "Dina Cole", "Bob Kay"), page.users.map { it.title })
        // Three users and an item count of 3 mean the loading row is gone after the last batch.
        assertEquals(3, list.adapter!!.itemCount)
    }
}
