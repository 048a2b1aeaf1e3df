package flipboard.service

import core.toolbox.rx.EventStream
import flipboard.model.FeedItem
import flipboard.model.FeedPage
import flipboard.model.SectionMeta
import flipboard.model.SidebarGroup
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable
import lib.toolbox.ChangeObserver
import shared.usage.UsageLogger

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

    /** The service that the section's feed comes from. */
    val service: String?
        get() = meta?.service

    fun findItem(id: String?): FeedItem? = items.find { it.id == id }

    fun hasItems(): Boolean = items.isNotEmpty()

    fun containsItem(item: FeedItem): Boolean = items.any { it.id == item.id }

    /** Adds items that did not come with a page of the feed, such as one read back from a saved state. */
    fun addItems(newItems: List<FeedItem>) {
        items.addAll(newItems)
    }

    /** Where the section is, as an item's pages show it. */
    fun getBreadcrumb(): String? = title

    /** Counts an opening of the section in the usage events. */
    fun recordUsage() = UsageLogger.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, this).submit()

    private val observers = HashMap<ChangeObserver<Section, Message, Any>, Disposable>()

    /**
     * Tells the observer of each update of the section's items: IN_PROGRESS as it starts (true when
     * it loads the first page), END_UPDATE as it ends.
     */
    fun addObserver(observer: ChangeObserver<Section, Message, Any>) {
        observers[observer] = itemEventBus.events().subscribe { event ->
            if (event is ItemEvent.UpdateStarted) observer.onChange(this, Message.IN_PROGRESS, !event.isLoadMore) else observer.onChange(this, Message.END_UPDATE, event)
        }
    }

    fun removeObserver(observer: ChangeObserver<Section, Message, Any>) {
        observers.remove(observer)?.dispose()
    }

    enum class Message { IN_PROGRESS, END_UPDATE }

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
