/*
 * Checks the empty and failed states of find friends pages. An empty flipboard page offers an
 * email invite, and a twitter page with no connection offers to connect and fills in after login.
 * Failures show either a request-error text or a no-internet text. open() builds a fresh host each
 * time, maps its child UserListFragments by serviceId, and waits until none is loading. Files
 * under api.data are written or deleted before open() to set what the flipboard page gets back.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import core.R
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserListEmptyStateTest {
    @get:Rule
    val api = ApiServerRule()

    /** Find friends' pages by service, once none is loading. */
    private fun open(): Pair<FragmentHostActivity, Map<String?, UserListFragment>> {
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java,
                FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_FIND_FRIENDS)).setup().get()
        val pages = host.supportFragmentManager.fragments.filterIsInstance<UserSuggestionsFragment>().single()
                .childFragmentManager.fragments.map { it as UserListFragment }.associateBy { it.serviceId }
        // All pages are waited on, so a title read afterwards is the settled empty or error text
        // rather than a loading state.
        api.await { pages.values.none { it.loading } }
        return host to pages
    }

    /**
     * page!! throws if no page has that service id, which turns a missing page into an immediate
     * failure.
     */
    private fun view(page: UserListFragment?, id: Int) = page!!.requireView().findViewById<TextView>(id)

    private fun title(page: UserListFragment?) = view(page, R.id.empty_title).text.toString()

    @Test
    fun emptyPagesOfferToConnectOrToInviteAndFailedOnesTellWhy() {
        api.await { FlipboardManager.instance.user.hasUid() }
        // An empty items list makes the flipboard page empty rather than failed, which selects the
        // invite text.
        File(api.data, "people/flipboard.json").writeText("""{"items": []}""")
        val (host, pages) = open()
        assertEquals(api.app.getString(R.string.follow_empty_flipboard_suggestions), title(pages["flipboard"]))
        // On the empty flipboard page the button starts an email intent; its subject and body must
        // match the invite strings, with the body compared after trim.
        view(pages["flipboard"], R.id.empty_button).performClick()
        val email = shadowOf(host).nextStartedActivity
        assertEquals(api.app.getString(R.string.follow_invite_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(api.app.getString(R.string.follow_invite_email_body_html), email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim())

        // Not connected to twitter: connect; back connected, its people page in and the connection is logged.
        assertEquals("Connect your Twitter account to find your friends from there.", title(pages["twitter"]))
        view(pages["twitter"], R.id.empty_button).performClick()
        // The login intent names the service "twitter"; it is then built into a real
        // ServiceLoginActivity so its connect button can be pressed.
        val login = shadowOf(host).nextStartedActivity
        assertEquals("twitter", login.getStringExtra("service"))
        val loginActivity = Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get()
        loginActivity.findViewById<View>(core.res.R.id.service_login_connect).performClick()
        api.await { loginActivity.isFinishing }
        // The OK result is delivered to the host by hand with receiveResult, because Robolectric
        // does not pass a finished activity's result back on its own.
        shadowOf(host).receiveResult(login, Activity.RESULT_OK, null)
        // Once connected, three twitter users load, and the logged connect_find_friends event
        // reports success 1 with num_items 3.
        api.await { pages.getValue("twitter").users.size == 3 }
        api.await { api.server.usage().any { it.contains("\"connect_find_friends\"") && it.contains("\"success\":1,\"num_items\":3") } }

        // A failed request tells so, or that there is no internet when offline.
        File(api.data, "people/flipboard.json").delete()
        assertEquals(api.app.getString(R.string.find_friends_request_error_text), title(open().second["flipboard"]))
        api.online(false)
        assertEquals(api.app.getString(R.string.find_friends_no_internet_text), title(open().second["flipboard"]))
    }
}
