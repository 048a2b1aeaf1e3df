/*
 * Checks the link chooser for a magazine. Text typed into the search field and confirmed with
 * Enter becomes a URL for the web view, and the post button flips the loaded page into mag/travel
 * with a caption. enter() types the text, sends an Enter key-down and returns the web view's last
 * loaded URL.
 */
package flipboard.activities

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import flipboard.ApiServerRule
import flipboard.app.R
import flipboard.service.FlipboardManager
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aTypedAddressOrSearchLoadsAndPostFlipsThePageIntoTheMagazine() {
        api.await { FlipboardManager.instance.user.getMagazine("mag/travel") != null }
        val activity = Robolectric.buildActivity(WebViewActivity::class.java,
                Intent(api.app, WebViewActivity::class.java).putExtra("remoteId", "mag/travel")).setup().get()
        val field = activity.findViewById<EditText>(R.id.search_edit_text)
        val web = shadowOf(activity.findViewById<WebView>(R.id.choose_link_web_view))
        val post = activity.findViewById<View>(R.id.link_post_button)
        val enter = { text: String ->
            field.setText(text)
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            web.lastLoadedUrl
        }

        // Empty input loads nothing, and the post button stays disabled with the caption hidden.
        assertNull(enter(""))
        assertFalse(post.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.caption_layout).visibility)
        assertEquals("https://www.google.com/search?q=flip%20a%20link", enter("flip a link"))
        assertEquals("https://example.com/a", enter("https://example.com/a"))
        assertEquals("http://example.com/story", enter("example.com/story"))
        // Once a page has loaded, posting is enabled and the caption field shows.
        assertTrue(post.isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.caption_layout).visibility)

        activity.findViewById<EditText>(R.id.caption_text).setText("Worth a read")
        post.performClick()
        api.await { activity.isFinishing }
        // The stub server writes the flip into the magazine's feed file, where both the URL and
        // the caption must appear.
        val feed = File(api.data, "feeds/mag_travel.json").readText()
        assertTrue(feed.contains("\"sourceURL\":\"http://example.com/story\"") && feed.contains("Worth a read"))
    }
}
