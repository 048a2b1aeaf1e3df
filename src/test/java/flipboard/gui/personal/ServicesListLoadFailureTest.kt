/*
 * Serves services.json as JSON null and collects every RxJava error through RxJavaPlugins.
 * Connecting twitter while the accounts list is open must then raise no error and leave the
 * adapter with no rows.
 */
package flipboard.gui.personal

import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesListLoadFailureTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun anAccountSignedInToWhenServicesJsonFailedToLoadLeavesTheListEmpty() {
        val crashes = mutableListOf<Throwable>()
        // Collects errors that would otherwise reach RxJava's default handler, so the test can
        // assert there were none.
        RxJavaPlugins.setErrorHandler { crashes += it }
        // Served before the uid wait and before the host is built, so every load of the services
        // list in this test sees null.
        api.serve("services.json", "null")
        api.await { FlipboardManager.instance.user.hasUid() }
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java,
                FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_ACCOUNTS)).setup().get()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<ServicesListFragment>().single()

        FlipboardManager.instance.connectService("twitter").subscribe()
        api.await { FlipboardManager.instance.user.getAccount("twitter") != null }
        // settle lets any work started by the new account run before the two checks.
        api.settle()
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(0, fragment.adapter.count)
    }
}
