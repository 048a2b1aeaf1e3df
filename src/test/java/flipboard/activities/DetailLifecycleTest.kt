/*
 * Drives DetailActivity through its launch modes and ways of closing under Robolectric, with
 * ApiServerRule supplying the app, the stub server and the news section. open() builds the
 * activity from an intent whose extras come from key-value pairs, so each case only names its
 * extras. The first test covers image, HTML and URL extras without a section. The second waits for
 * a section that must page in an item. The third covers swipe, pinch, recreation and an offline
 * close.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import flipboard.ApiServerRule
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.SectionStateView
import flipboard.gui.section.TimeSpentEvent
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import flipboard.util.ActivityNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailLifecycleTest {
    @get:Rule
    val api = ApiServerRule()

    /**
     * bundleOf keeps each value's type, so use_wide_viewport stays a Boolean extra; setup() runs
     * create, start and resume before get() returns the activity.
     */
    private fun open(vararg extras: Pair<String, Any>) =
            Robolectric.buildActivity(DetailActivity::class.java, Intent(api.app, DetailActivity::class.java).putExtras(bundleOf(*extras))).setup().get()

    @Test
    fun theExtrasOpenAnImageHtmlOrAWebPageWithoutASection() {
        val image = open("detail_image_url" to "${api.server.baseUrl()}v1/static/images/tile.png", "flipboard_nav_from" to "test")
        assertEquals(1, api.views<ImageDetailView>(image).size)

        val html = open("flipmag_show_html" to "<p>Hello</p>", "detail_open_url" to "https://example.com/a")
        // The HTML extra is loaded as data rather than as a URL, so the shadow's last
        // loadDataWithBaseURL call holds it unchanged.
        assertEquals("<p>Hello</p>", shadowOf(api.views<WebDetailView>(html).single().webView).lastLoadDataWithBaseURL.data)

        val page = open("detail_open_url" to "https://example.com/b", "use_wide_viewport" to false)
        val web = api.views<WebDetailView>(page).single()
        assertEquals("https://example.com/b", shadowOf(web.webView).lastLoadedUrl)
        assertFalse(web.webView.settings.useWideViewPort)
        // A plain web page still offers the flip action in its toolbar.
        assertNotNull(web.toolbar.menu.findItem(FLToolbar.flipMenuId))

        // openUrl from an open reader starts another activity with the new URL in detail_open_url,
        // which the shadow records as the next started activity.
        ActivityNavigator.openUrl(page, "Page", "https://example.com/c", "test")
        assertEquals("https://example.com/c", shadowOf(page).nextStartedActivity.getStringExtra("detail_open_url"))
        // With only a nav-from extra there is nothing to show, and the activity is already
        // finishing after setup.
        assertTrue(open("flipboard_nav_from" to "test").isFinishing)
    }

    @Test
    fun anItemNotYetInTheSectionShowsOnceTheSectionLoadedIt() {
        api.await { FlipboardManager.instance.user.sections.isNotEmpty() }
        // Each call opens a reader for an item of sid/news and asks it to fetch the section when
        // the item is not there yet.
        val fetch = { itemId: String -> open("sid" to "sid/news", "extra_current_item" to itemId, "section_fetch_new" to true, "flipboard_nav_from" to "test") }
        val reader = fetch("news-7")
        // The section loads its next page 50 ms after one without the item.
        val later = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // Each check first advances the main looper 50 ms so the delayed next-page load can run.
        // The reader shows a WebDetailView once the item arrives, and the section then holds 8
        // items.
        api.await { later(); api.views<WebDetailView>(reader).isNotEmpty() }
        assertEquals(8, FlipboardManager.instance.user.sections[0].items.size)

        val missing = fetch("news-99")
        // news-99 never arrives, so the state view ends up showing a visible text message instead
        // of an item.
        api.await { later(); api.all(api.views<SectionStateView>(missing).single()).any { it is TextView && it.visibility == View.VISIBLE } }
    }

    @Test
    fun swipeAndPinchCloseWithTheResultAndTheTimeSpent() {
        // The subscription is made before any reader opens so that the TimeSpentEvent sent on
        // close is caught.
        val spent = SectionEvents.bus.events().filter { it is TimeSpentEvent }.test()
        // A gesture close finishes the reader with result code 3 and a result intent carrying
        // pages_since_last_ad.
        val closed = { reader: DetailActivity ->
            reader.isFinishing && shadowOf(reader).resultCode == 3 && shadowOf(reader).resultIntent.hasExtra("pages_since_last_ad")
        }
        val swiped = api.reader("news-3")
        // A down near the left edge and an up near the right edge, 10 ms later and 20 px lower,
        // make a left-to-right swipe across the decor view's width.
        swiped.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        swiped.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, swiped.window.decorView.width - 10f, 120f, 0))
        assertTrue(closed(swiped))
        assertEquals("sid/news", (spent.values().single() as TimeSpentEvent).sectionId)

        // A pinch closes when the fingers end at most 1.1 times their start apart, with no third finger.
        val pinched = api.reader("news-1")
        // Going from 400 to 450 apart ends at 1.125 times the start, over the 1.1 limit, so the
        // reader stays open. The next pinch shrinks to 200 but has a third finger.
        pinch(pinched, 400f, 300f, 450f)
        pinch(pinched, 400f, 200f, thirdFinger = true)
        assertFalse(pinched.isFinishing)
        // 440 is exactly 1.1 times 400, which still counts as a closing pinch.
        pinch(pinched, 400f, 300f, 440f)
        assertTrue(closed(pinched))

        // A recreated reader reopens its item from the saved state, though the section lost it.
        val controller = Robolectric.buildActivity(DetailActivity::class.java, api.itemIntent("news-1")).setup()
        // The item is removed after the first launch, so the recreated activity cannot find it in
        // the section and must rely on its saved state.
        FlipboardManager.instance.user.sections[0].items.removeIf { it.id == "news-1" }
        controller.recreate()
        assertTrue(api.views<FlipmagDetailView>(controller.get()).isNotEmpty())

        // With the server offline and mobile data disabled, a new reader finishes at once and
        // shows a no-network toast.
        api.online(false)
        PreferencesHolder.settingsPreferences.edit().putString("pref_key_mobile_data", "disabled").commit()
        assertTrue(api.reader("news-3").isFinishing)
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
    }
}
