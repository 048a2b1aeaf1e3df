package flipboard.model.utils

import flipboard.gui.section.list.SectionListItem
import flipboard.model.FeedItem
import flipboard.model.Magazine

/** Turns the items of a feed into the app's other models. */
object ConversionHelper {
    /** The magazines that the items (of a sidebar group) link to, as section list rows. */
    @JvmStatic
    fun feedItemListToMagazineList(items: List<FeedItem>): List<SectionListItem.MagazineItem> = items.map { item ->
        SectionListItem.MagazineItem(Magazine().apply {
            remoteid = item.remoteid ?: ""
            title = item.title
        })
    }
}
