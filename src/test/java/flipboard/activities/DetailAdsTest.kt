/*
 * Checks, under Robolectric against the stub API server, where ads go among the pages of a
 * magazine item's detail view and what happens when an ad's image cannot load. magazine() opens
 * the news-1 reader and pairs its single FlipView with the FlipmagDetailView under the current
 * page. shown() gives the class of the visible page view, and the test flips forward while
 * watching the page count.
 */
package flipboard.activities

import android.view.View
import flipboard.ApiServerRule
import flipboard.app.flipping.FlipView
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.VideoAdItemView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailAdsTest {
    @get:Rule
    val api = ApiServerRule()

    private fun magazine(): Pair<FlipView, FlipmagDetailView> = api.views<FlipView>(api.reader("news-1")).single().let { it to it.getCurrentView().child as FlipmagDetailView }

    /** The view on the magazine's current page. */
    private fun FlipmagDetailView.shown() = api.all(this).first { it.parent != this && it.parent?.parent == this && it.visibility == View.VISIBLE }.javaClass

    @Test
    fun adsGoOnTheirPagesAndTheCarouselAdAfterItsSpacing() {
        val (flip, magazine) = magazine()
        // Pages are added asynchronously, so the count is awaited before the first flip.
        api.await { magazine.getPageCount() == 4 }
        flip.flip(true)
        assertEquals(AdItemView::class.java, magazine.shown())
        // The carousel ad waits for its spacing after the ad on page 1, then goes on the next page.
        api.settle()
        assertEquals(4, magazine.getPageCount())
        flip.flip(true)
        api.await { magazine.getPageCount() == 5 }
        flip.flip(true)
        assertEquals(VideoAdItemView::class.java, magazine.shown())

        // The ads file is rewritten to one ad on page 1 whose asset points at none.png. A newly
        // opened reader then reports load_failed for page 1 to the server and keeps only 3 pages.
        File(api.data, "ads/sid_news.json").writeText("""{"ads": [{"ad_id": 9, "page": 1, "asset": {"url": "${api.server.baseUrl()}v1/static/none.png"}}]}""")
        val failing = magazine().second
        api.await { api.server.received().any { it.startsWith("report ") && "load_failed" in it && "page=1" in it } }
        assertEquals(3, failing.getPageCount())
    }
}
