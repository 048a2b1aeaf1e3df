/*
 * Checks the accounts list in ServicesListFragment: headers and candidate services in order, page
 * tracking shown through the list's activated state, the offline sign-in toast, and the confirmed
 * twitter sign-in through ServiceLoginActivity. It ends with the rules buildItems applies to which
 * services appear. The names helpers flatten adapter items to header titles or ConfigService ids,
 * so whole lists compare as strings.
 */
package flipboard.gui.personal

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServicesListFragmentTest {
    @get:Rule
    val api = ApiServerRule()

    /**
     * Any item that is neither a header nor a ConfigService fails the cast.
     */
    private fun names(items: List<ContentDrawerListItem>) = items.map { (it as? ContentDrawerListItemHeader)?.title ?: (it as ConfigService).id }

    private fun names(fragment: ServicesListFragment) = names((0 until fragment.adapter.count).map { fragment.adapter.getItem(it) })

    @Test
    fun theAccountsListShowsSignedInServicesOverTheCandidatesAndSignsInToOne() {
        api.await { FlipboardManager.instance.user.hasUid() }
        val controller = Robolectric.buildActivity(FragmentHostActivity::class.java,
                FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_ACCOUNTS)).setup()
        val host = controller.get()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<ServicesListFragment>().single()
        api.await { fragment.adapter.count > 0 }
        // Anonymous: there is no Your accounts header, only Add account above the candidates.
        assertEquals(listOf("Add account", "twitter", "weibo"), names(fragment))
        api.await { api.server.usage().any { it.contains("\"accounts\"") } }

        // Page tracking follows the fragment's resume and pause, and a pager's showing and hiding it.
        val list = fragment.view as ListView
        assertTrue(list.isActivated)
        // Hiding alone deactivates the list. It is made visible again before pause, so that only
        // the pause is tested next.
        @Suppress("DEPRECATION") fragment.userVisibleHint = false
        assertFalse(list.isActivated)
        @Suppress("DEPRECATION") fragment.userVisibleHint = true
        controller.pause()
        assertFalse(list.isActivated)
        controller.resume()
        assertTrue(list.isActivated)

        // Offline, a sign-in starts nothing.
        api.online(false)
        // Row 2 is weibo; offline, the click shows a toast and starts nothing.
        list.performItemClick(null, 2, 0)
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(host).nextStartedActivity)
        api.online(true)

        // An anonymous user confirms a twitter sign-in first.
        list.performItemClick(null, 1, 0)
        api.confirm(host, "alert_dialog")
        var login: Intent? = null
        // The intent is captured inside the await, because Robolectric's nextStartedActivity
        // removes it when read.
        api.await { shadowOf(host).nextStartedActivity?.also { login = it } != null }
        assertEquals(ServiceLoginActivity::class.java.name, login!!.component!!.className)
        assertEquals("usageSocialLoginOriginSocialPane", login!!.getStringExtra("extra_usage_login_opened_from"))
        val loginActivity = Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get()
        loginActivity.findViewById<android.view.View>(core.res.R.id.service_login_connect).performClick()
        api.await { loginActivity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).resultCode)
        // After sign-in, Your accounts leads with twitter under it, and Add account heads the
        // remaining candidate.
        api.await { names(fragment) == listOf("Your accounts", "twitter", "Add account", "weibo") }

        // The rules of the list: googlereader only when signed in, thanks only when signed in with
        // the pref on, the header once.
        val services = fragment.services
        listOf("googlereader", "thanks", "weibo").forEach { FlipboardManager.instance.connectService(it).subscribe() }
        // Once all three are connected, googlereader shows, thanks stays hidden while its pref is
        // off, and the Add account header is gone.
        api.await { FlipboardManager.instance.user.getAccount("thanks") != null && names(fragment) == listOf("Your accounts", "twitter", "googlereader", "weibo") }
        PreferencesHolder.settingsPreferences.edit().putBoolean("pref_key_show_thanks", true).commit()
        // Calling buildItems directly reads the pref on this call. With it on, thanks takes its
        // place between googlereader and weibo.
        assertEquals(listOf("Your accounts", "twitter", "googlereader", "thanks", "weibo"), names(fragment.buildItems(services)))
    }
}
