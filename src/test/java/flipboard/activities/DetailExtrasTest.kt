package flipboard.activities

import android.content.Intent
import androidx.core.os.bundleOf
import flipboard.ApiServerRule
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.WebDetailView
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

@RunWith(RobolectricTestRunner::class)
class DetailExtrasTest {
    @get:Rule
    val api = ApiServerRule()

    private fun open(vararg extras: Pair<String, Any>) =
            Robolectric.buildActivity(DetailActivity::class.java, Intent(api.app, DetailActivity::class.java).putExtras(bundleOf(*extras))).setup().get()

    @Test
    fun theExtrasOpenAnImageHtmlOrAWebPageWithoutASection() {
        val image = open("detail_image_url" to "${api.server.baseUrl()}v1/static/images/tile.png", "flipboard_nav_from" to "test")
        assertEquals(1, api.views<ImageDetailView>(image).size)

        val html = open("flipmag_show_html" to "<p>Hello</p>", "detail_open_url" to "https://example.com/a")
        assertEquals("<p>Hello</p>", shadowOf(api.views<WebDetailView>(html).single().webView).lastLoadDataWithBaseURL.data)

        val page = open("detail_open_url" to "https://example.com/b", "use_wide_viewport" to false)
        val web = api.views<WebDetailView>(page).single()
        assertEquals("https://example.com/b", shadowOf(web.webView).lastLoadedUrl)
        assertFalse(web.webView.settings.useWideViewPort)
        assertNotNull(web.toolbar.menu.findItem(FLToolbar.flipMenuId))

        ActivityNavigator.openUrl(page, "Page", "https://example.com/c", "test")
        assertEquals("https://example.com/c", shadowOf(page).nextStartedActivity.getStringExtra("detail_open_url"))
        assertTrue(open("flipboard_nav_from" to "test").isFinishing)
    }
}
