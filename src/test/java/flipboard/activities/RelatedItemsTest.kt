package flipboard.activities

import android.widget.TextView
import flipboard.ApiServerRule
import flipboard.app.flipping.FlipView
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.RelatedItemsView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RelatedItemsTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun threeOrMoreRelatedItemsMakeAPageAfterTheMagazine() {
        val flip = api.views<FlipView>(api.reader("news-1")).single()
        api.await { flip.numberOfPages == 2 }
        val related = flip.getPageView(1) as RelatedItemsView
        assertEquals(listOf("More on the city", "Libraries of the region", "A history of the old library", "Rooftop gardens spread"),
                api.all(related).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() })

        File(api.data, "related/news_1.json").writeText("""{"title": "More", "items": [{"id": "r1", "type": "post", "title": "One"},
            {"id": "r2", "type": "post", "title": "Two"}, {"id": "r3", "type": "post"}]}""")
        val fewer = api.views<FlipView>(api.reader("news-1")).single()
        api.await { (fewer.getCurrentView().child as FlipmagDetailView).getPageCount() >= 3 }
        api.settle()
        assertEquals(1, fewer.numberOfPages)
    }
}
