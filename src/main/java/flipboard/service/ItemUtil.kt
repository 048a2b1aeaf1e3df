package flipboard.service

import flipboard.model.FeedItem

object ItemUtil {
    /** The item to show for the item: the one that a wrapping item stands for. */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = item?.primaryItem

    /** The item whose ads a magazine shows: the item itself. */
    @JvmStatic
    fun adItem(item: FeedItem?): FeedItem? = item?.primaryItem
}
