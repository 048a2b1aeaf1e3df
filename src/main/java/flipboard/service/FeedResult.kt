package flipboard.service

import flipboard.model.FeedItem

/**
 * Wrapper to pass along paging data along with the feed items.
 */
internal class FeedResult {
    val items: List<FeedItem>

    /**
     * items is fixed, but reachedEnd and fromCache can change after construction. fromCache is
     * false when omitted.
     */
    var reachedEnd: Boolean
    var fromCache: Boolean

    constructor(items: List<FeedItem>, reachedEnd: Boolean, fromCache: Boolean = false) {
        this.items = items
        this.reachedEnd = reachedEnd
        this.fromCache = fromCache
    }
}
