/*
 * Checks that find friends shows a tab and a page for each source, and that the contacts page
 * appears only while READ_CONTACTS is granted. It also checks that the show_find_friends usage
 * event is sent once, with its nav_from. The permission is withheld by removing it from
 * Robolectric's requested-permissions list and later restored. Detaching and reattaching the
 * fragment then rebuilds its pages under the new grant. pages() names each page by serviceId, or
 * by its list type name when the serviceId is null.
 */
package flipboard.gui.section

import android.Manifest
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import core.R
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.gui.tabs.SlidingTabLayout
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserSuggestionsFragmentTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun findFriendsHasATabAndAPageForEachSourceAndContactsOnlyOnceAllowed() {
        api.await { FlipboardManager.instance.user.hasUid() }
        // Robolectric grants what the manifest asks for: a permission not asked for is one not granted.
        val app = shadowOf(api.app.packageManager).getInternalMutablePackageInfo(api.app.packageName)
        // The full list is kept so it can be put back later to grant the permission again.
        val asked = app.requestedPermissions!!
        // Robolectric treats a permission that is not requested as not granted, so dropping
        // READ_CONTACTS denies it.
        app.requestedPermissions = asked.filter { it != Manifest.permission.READ_CONTACTS }.toTypedArray()
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java, FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_FIND_FRIENDS)
                .putExtra("flipboard.extra.navigating.from", "profile")).setup().get()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<UserSuggestionsFragment>().single()
        fun pages() = fragment.childFragmentManager.fragments.map { (it as UserListFragment).serviceId ?: it.listType.name }
        val tabs = host.findViewById<SlidingTabLayout>(R.id.suggested_users_tab_strip)
        assertEquals(listOf(R.drawable.find_friends_flipboard, R.drawable.find_friends_twitter),
                (0 until tabs.childCount).map { shadowOf((tabs.getChildAt(it) as ImageView).drawable).createdFromResId })
        assertEquals(listOf("flipboard", "twitter"), pages())
        // The "flipboard.extra.navigating.from" extra must come out as nav_from "profile" in the
        // logged event.
        api.await { api.server.usage().any { it.contains("\"show_find_friends\"") && it.contains("\"nav_from\":\"profile\"") } }

        // Allowed later, the contacts come with the next view; the showing is logged once.
        app.requestedPermissions = asked
        // commitNow runs the detach and the attach at once, so pages() below sees the rebuilt set
        // of pages.
        host.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        host.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // A third pager page exists only now that the contacts page has been added.
        host.findViewById<ViewPager>(R.id.suggested_users_pager).currentItem = 2
        api.settle()
        assertEquals(listOf("flipboard", "twitter", "SUGGESTED_FOLLOWERS_FROM_EMAIL"), pages())
        // With no contacts that the server knows, the contacts page offers invites.
        val contacts = fragment.childFragmentManager.fragments[2].requireView().findViewById<TextView>(R.id.empty_title)
        api.await { contacts.text.toString() == api.app.getString(R.string.follow_empty_suggestions_from_email) }
        // Exactly one event, although the fragment was shown again after reattaching.
        assertEquals(1, api.server.usage().count { it.contains("\"show_find_friends\"") })
    }
}
