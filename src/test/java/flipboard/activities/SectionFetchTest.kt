package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import flipboard.ApiServerRule
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionStateView
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SectionFetchTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun anItemNotYetInTheSectionShowsOnceTheSectionLoadedIt() {
        api.await { FlipboardManager.instance.user.sections.isNotEmpty() }
        val open = { itemId: String ->
            Robolectric.buildActivity(DetailActivity::class.java, Intent(api.app, DetailActivity::class.java).putExtra("sid", "sid/news")
                    .putExtra("extra_current_item", itemId).putExtra("section_fetch_new", true).putExtra("flipboard_nav_from", "test")).setup().get()
        }
        val reader = open("news-7")
        // The section loads its next page 50 ms after one without the item.
        val later = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        api.await { later(); api.views<WebDetailView>(reader).isNotEmpty() }
        assertEquals(8, FlipboardManager.instance.user.sections[0].items.size)

        val missing = open("news-99")
        api.await { later(); api.all(api.views<SectionStateView>(missing).single()).any { it is android.widget.TextView && it.visibility == View.VISIBLE } }
    }
}
