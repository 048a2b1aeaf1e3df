/*
 * Walks the personal drawer for a connected service. The accounts list opens a service host whose
 * drawer lists the service's section groups; taps start a home or another host, and the toolbar
 * menu offers a web link and sign-out. The open helper builds a host from an intent and waits
 * until its drawer list fills or hides, so each next step sees loaded items. A weibo host with no
 * lists hides its list, and signing out of a logged-in flipboard account gives a new uid and
 * restarts at LaunchActivity.
 */
package flipboard.gui.personal

import android.content.Intent
import android.widget.ListView
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.SectionListItem
import flipboard.service.FlipboardManager
import flipboard.service.LoginUserRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersonalDrawerFragmentTest {
    @get:Rule
    val api = ApiServerRule()

    /**
     * A getter, so each use reads FlipboardManager.instance.user afresh instead of one captured
     * object.
     */
    private val user get() = FlipboardManager.instance.user

    /** Opens the host that the intent names, and its drawer once its list is in. */
    private fun open(intent: Intent): Pair<FragmentHostActivity, ListView> {
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java, intent).setup().get()
        val list = host.supportFragmentManager.fragments.filterIsInstance<PersonalDrawerFragment>().single().requireView()
                .findViewById<ListView>(core.res.R.id.menu_list_common)
        // Either condition ends the wait: a filled adapter, or a list that is not shown, as for a
        // service with no lists.
        api.await { list.adapter.count > 0 || !list.isShown }
        return host to list
    }

    /**
     * Every adapter item is cast to SectionListItem, so any other item type fails the test.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as SectionListItem).title }

    private fun tap(list: ListView, title: String) = list.performItemClick(list, titles(list).indexOf(title), 0)

    @Test
    fun aServicesSectionsOpenTheirSectionsAndFoldersAndItsMenuSignsOut() {
        // The start-up sync lands first, so its state cannot drop the account connected below.
        api.await { user.hasUid() && user.sections.isNotEmpty() }
        // Subscribed with no handlers; the next await checks the outcome through getAccount.
        FlipboardManager.instance.connectService("twitter").subscribe()
        api.await { user.getAccount("twitter") != null }
        val accounts = Robolectric.buildActivity(FragmentHostActivity::class.java,
                FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_ACCOUNTS)).setup().get()
        val services = accounts.supportFragmentManager.fragments.filterIsInstance<ServicesListFragment>().single()
        // Signed in to twitter, the list holds Your accounts, twitter, Add account and weibo, so
        // its count is 4 and row 1 is the twitter row.
        api.await { services.adapter.count == 4 }
        (services.view as ListView).performItemClick(null, 1, 0)

        val (host, list) = open(shadowOf(accounts).nextStartedActivity)
        assertEquals("Twitter", host.findViewById<FLToolbar>(core.res.R.id.toolbar).title)
        assertEquals(listOf("Home timeline", "Lists", "Followed topics"), titles(list))
        tap(list, "Home timeline")
        // Home timeline starts a HomeCarouselActivity rather than another drawer host.
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        tap(list, "Lists")
        // Lists and Followed topics each start another host, whose drawer holds one group.
        assertEquals(listOf("Sports people"), titles(open(shadowOf(host).nextStartedActivity).second))
        tap(list, "Followed topics")
        assertEquals(listOf("Photography"), titles(open(shadowOf(host).nextStartedActivity).second))

        // The menu: the service's web links, and the sign-out.
        val menu = host.findViewById<FLToolbar>(core.res.R.id.toolbar).menu
        assertEquals(listOf("Profile", "Sign out"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        // Item 0, Profile, starts an activity whose data is the service's web link.
        assertEquals("https://example.com/twitter/reader", shadowOf(host).nextStartedActivity.dataString)
        menu.performIdentifierAction(core.res.R.id.menu_sign_out, 0)
        // Sign-out asks first; confirm answers the sign_out dialog on this host.
        api.confirm(host, "sign_out")
        // The account removal and the host finishing are awaited together.
        api.await { user.getAccount("twitter") == null && host.isFinishing }

        // A service with no section lists shows the message.
        val (_, empty) = open(FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_SERVICE)
                .putExtra("service_id", "weibo").putExtra("pageKey", "getMyLists?service=weibo"))
        // open already waited for a filled or hidden list; this pins the result to hidden.
        api.await { !empty.isShown }

        // Signing out of flipboard makes the user anonymous again and starts the app anew.
        var signedIn = false
        // Logs in synchronously with execute() on the flap client's api, and the returned account
        // feeds a LoginUserRequest.
        val account = FlipboardManager.instance.flapClient.api.login("reader@example.com", "secret").execute().body()!!
        FlipboardManager.instance.runUserRequest(LoginUserRequest(account)).subscribe { _ -> signedIn = true }
        api.await { signedIn }
        assertTrue(user.isLoggedIn)
        // Kept to show that the sign-out below issues a different uid.
        val uid = user.uid
        val (flipboard, _) = open(FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_SERVICE)
                .putExtra("service_id", "flipboard").putExtra("pageKey", "getMyLists?service=flipboard"))
        flipboard.findViewById<FLToolbar>(core.res.R.id.toolbar).menu.performIdentifierAction(core.res.R.id.menu_sign_out, 0)
        api.confirm(flipboard, "sign_out")
        api.await { !user.isLoggedIn }
        assertTrue(user.uid != uid)
        // Signing out of flipboard starts LaunchActivity from the host rather than just finishing
        // it.
        assertEquals(LaunchActivity::class.java.name, shadowOf(flipboard).nextStartedActivity.component!!.className)
    }
}
