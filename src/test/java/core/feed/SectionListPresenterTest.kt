package core.feed

import androidx.recyclerview.widget.RecyclerView
import flipboard.ApiServerRule
import flipboard.gui.navigation.NavAction
import flipboard.service.FlipboardManager
import flipboard.service.updateSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SectionListPresenterTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aListSectionPagesThroughItsFeedUntilTheEndAndKeepsItsItemsWhenAnUpdateFails() {
        val home = api.launchHome()
        val section = FlipboardManager.instance.user.sections[0]
        val list = api.views<RecyclerView>(home).first()
        // Reads the adapter afresh on each call, so the row types follow the list as pages load.
        val rows = { (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) } }

        assertEquals(5, section.items.size)
        assertEquals(NavAction.ACTION_LOADING, rows().last())
        assertEquals(NavAction.ACTION_SEPARATOR, rows()[1])
        // Scrolling to the last row, the loading row, triggers the next page; await runs the main
        // thread until the section reports that its feed has ended.
        list.scrollToPosition(rows().size - 1)
        api.await { section.reachedEnd() }
        assertEquals(8, section.items.size)
        assertEquals(15, rows().size)
        // A section at the end of its feed is expected to start no further update, so this returns
        // false.
        assertFalse(updateSection(section, true))

        // Deleting the feed from the copied data makes the next fetch fail; the list must then end
        // in the error row and still hold the 8 items already loaded.
        File(api.data, "feeds/sid_news.json").delete()
        updateSection(section, false)
        api.await { rows().last() == NavAction.ACTION_ERROR }
        assertEquals(8, section.items.size)
    }
}
