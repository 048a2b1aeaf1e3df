package flipboard.gui.section

import flipboard.model.FeedItem

object ItemPicker {
    /** The item to feature among the first ones: the first post with a title and an image. */
    @JvmStatic
    fun pickHighlight(items: List<FeedItem>, maxItems: Int): FeedItem? =
            items.take(maxItems).firstOrNull { it.isPost() && !it.title.isNullOrEmpty() && it.image != null }
}
