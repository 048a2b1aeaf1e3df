package flipboard.service

import flipboard.model.FeedItem

object FeedItemUtil {
    /** The item that a section's item stands for. */
    @JvmStatic
    fun toFeedItem(item: FeedItem?): FeedItem? = item?.primaryItem
}
