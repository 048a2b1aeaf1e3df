package flipboard.service

import core.toolbox.rx.EventStream
import flipboard.model.FeedItem
import flipboard.model.FeedPage
import flipboard.model.SectionMeta
import flipboard.model.SidebarGroup

/**
 * A section: a feed of items that the API server serves a page at a time. Its items change on the
 * main thread only, each update telling of its start and end on the item event bus.
 */
class Section(val remoteId: String, var title: String? = null) {
    val items = ArrayList<FeedItem>()
    var sidebarGroups: List<SidebarGroup>? = null
        private set
    /** The key of the next page to load; null before the first page and at the end. */
    var pageKey: String? = null
        private set
    private var reachedEnd = false
    private var layout: String? = null
    private var excludedFromFlipOList = false
    var isUpdating = false
        internal set
    /** Whether the user follows it, as a follow button last set it. */
    var isFollowing = false
    /** What the feed tells of the section, once a page has loaded. */
    var meta: SectionMeta? = null
        private set

    val sectionId: String
        get() = remoteId

    val isShowLessSupported: Boolean
        get() = meta?.showLessSupported == true

    val itemEventBus = EventStream<ItemEvent>()

    fun reachedEnd(): Boolean = reachedEnd

    fun usesListLayout(): Boolean = layout == "list"

    fun isExcludedFromFlipOList(): Boolean = excludedFromFlipOList

    /** Takes the items of a page: the first page's replace the items, a later one's add to them. */
    internal fun addItems(result: FeedResult, loadMore: Boolean) {
        if (!loadMore) {
            items.clear()
        }
        items.addAll(result.items)
        reachedEnd = result.reachedEnd
    }

    /** Takes what a page tells of the section besides its items. */
    internal fun setPageInfo(page: FeedPage) {
        pageKey = page.pageKey
        page.layout?.let { layout = it }
        excludedFromFlipOList = page.excludedFromFlipOList
        page.sidebarGroups?.let { sidebarGroups = it }
        page.meta?.let { meta = it }
    }

    /** What happens to the section's items. */
    sealed class ItemEvent(val isLoadMore: Boolean) {
        class UpdateStarted(isLoadMore: Boolean) : ItemEvent(isLoadMore)
        class UpdateFinished(isLoadMore: Boolean) : ItemEvent(isLoadMore)
        class UpdateFailed(isLoadMore: Boolean, val error: Throwable) : ItemEvent(isLoadMore)
    }

    fun findItemById(id: String?): FeedItem? = items.find { it.id == id }

    /** The first item of the type after the item, if the section holds the item. */
    fun findNextItem(item: FeedItem, type: String): FeedItem? =
            items.indexOf(item).takeIf { it >= 0 }?.let { index -> items.drop(index + 1).firstOrNull { it.type == type } }

    /** The last item of the type before the item. */
    fun findPreviousItem(item: FeedItem, type: String): FeedItem? = items.take(items.indexOf(item).coerceAtLeast(0)).lastOrNull { it.type == type }
}
