package flipboard.util

import flipboard.model.FeedItem

object ImageUtil {
    /** An image item with an address can be saved. */
    fun canSaveImage(item: FeedItem): Boolean = item.type == "image" && !item.sourceURL.isNullOrBlank()
}
