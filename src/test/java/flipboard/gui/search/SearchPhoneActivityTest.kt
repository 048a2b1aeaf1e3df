/*
 * Explore opened with a search_text extra forwards straight to SearchPhoneActivity. It starts only
 * that one activity, with no pending enter animation, and the search screen puts the text in its
 * box. A tap on the search box placeholder, or an empty search_text, opens the search screen with
 * no search_text extra.
 */
package flipboard.gui.search

import android.view.View
import android.widget.EditText
import core.res.R
import flipboard.ApiServerRule
import flipboard.activities.FragmentHostActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchPhoneActivityTest {
    @get:Rule
    val api = ApiServerRule()

    private fun explore(searchText: String) = Robolectric.buildActivity(FragmentHostActivity::class.java,
            FragmentHostActivity.createIntent(api.app, FragmentHostActivity.FRAGMENT_EXPLORE).putExtra("search_text", searchText)).setup().get()

    @Test
    fun aSearchTextOrTheSearchBoxOpensTheSearchScreen() {
        api.await { FlipboardManager.instance.user.hasUid() }
        val host = explore("tennis")
        val search = shadowOf(host).nextStartedActivity
        assertEquals(SearchPhoneActivity::class.java.name, search.component!!.className)
        // nextStartedActivity removes what it returns, so null here means exactly one activity was
        // started.
        assertNull(shadowOf(host).nextStartedActivity)
        // 0 means no enter transition resource was set for the forward to search.
        assertEquals(0, shadowOf(host).pendingTransitionEnterAnimationResourceId)
        val screen = Robolectric.buildActivity(SearchPhoneActivity::class.java, search).setup().get()
        assertEquals("tennis", screen.findViewById<EditText>(R.id.search_phone_box).text.toString())

        // The search box, and an empty text, open it with no text.
        host.findViewById<View>(R.id.search_box_place_holder).performClick()
        assertFalse(shadowOf(host).nextStartedActivity.hasExtra("search_text"))
        val empty = explore("")
        // An empty string is dropped, so the forwarded intent looks the same as one from the
        // placeholder tap.
        assertFalse(shadowOf(empty).nextStartedActivity.hasExtra("search_text"))
    }
}
