/*
 * Shows one section's items as a RecyclerView page in a pull-to-refresh layout, under an optional
 * toolbar. onCreate builds the views and subscribes to the section's item events. Each event
 * records whether the update failed, passes reload events to the refresh spinner and rebuilds the
 * adapter's rows. Scrolling the last row into view or tapping the error row calls updateSection
 * for more, and an empty section is loaded once at create. onDestroy drops the event subscription.
 * FeedCard also binds its rows with the companion's bindItem.
 */
package core.feed

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.util.ObservableUtil
import core.res.R
import core.toolbox.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.gui.PullToRefreshLayout
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.PagePresenter
import flipboard.gui.navigation.NavAction
import flipboard.gui.section.item.StoryboardItemView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.service.updateSection
import flipboard.space.TopicSpaceView
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import flipboard.util.VideoPlayerUtil
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * A section's items in a list, with a loading row while more can load and an error row after a
 * failed update; scrolling to the end loads the next page, pulling down loads the section again.
 */
class SectionListPresenter(
        private val activity: FlipboardActivity,
        private val model: Model,
        private val section: Section,
        private val reportingPrefix: String,
        private val hideToolbar: Boolean,
        showTitleBar: Boolean,
        expanded: Boolean,
        private val parentTopOffset: Int,
        onSectionSelected: (ValidSectionLink) -> Unit,
        linkedSection: Section?,
        subsectionLinks: List<ValidSectionLink>?,
        viewState: TopicSpaceView.ViewState,
        postLinkedSection: Section?,
        postFeedItem: FeedItem?) : PagePresenter {

    private val container = FrameLayout(activity)
    private val refreshLayout = PullToRefreshLayout(activity)
    private val list = RecyclerView(activity)
    private val layoutManager = LinearLayoutManager(activity)
    private val adapter = Adapter()
    private val subscriptions = CompositeDisposable()
    /**
     * Set by each item event and true only while the latest one was UpdateFailed; it stops
     * scroll-triggered loading and makes the rows end with an error row instead of a loading row.
     */
    private var updateFailed = false

    /** The sections that the home's list pages show. */
    class Model {
        /**
         * Each presenter's onCreate adds its section only when it is absent, so the list holds no
         * duplicates.
         */
        val sections = mutableListOf<Section>()
    }

    override fun onCreate(bundle: Bundle?) {
        // The list's top padding is the parent's offset plus the title bar height when the toolbar
        // shows; for example, an offset of 24 and a 56-pixel bar give 80.
        var top = parentTopOffset
        if (!hideToolbar) {
            val height = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            container.addView(createToolbar(activity, section, reportingPrefix, container))
            top += height
        }
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.setPadding(0, top, 0, 0)
        // With clipToPadding off, rows scroll up through the padded area under the toolbar instead
        // of being cut off at the padding edge.
        list.clipToPadding = false
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // This holds once the last row, the loading row while more can load, is visible.
                // With no rows findLastVisibleItemPosition gives -1, which also meets itemCount -
                // 1 = -1.
                if (!updateFailed && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    updateSection(section, section.items.isNotEmpty())
                }
            }
        })
        refreshLayout.setOnRefreshListener(TopicSpaceView.SectionReloadListener(refreshLayout, section, this))
        refreshLayout.addView(list)
        // Index 0 puts the refresh layout beneath the toolbar added earlier, because a FrameLayout
        // draws later children on top.
        container.addView(refreshLayout, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        subscriptions.add(section.itemEventBus.events().observeOnMain().subscribe { event ->
            updateFailed = event is Section.ItemEvent.UpdateFailed
            // Only events of a reload drive the pull-to-refresh spinner; a next-page load leaves
            // it alone.
            if (!event.isLoadMore) {
                TopicSpaceView.RefreshStateConsumer(refreshLayout).accept(event)
            }
            adapter.update()
        })
        if (!model.sections.contains(section)) {
            model.sections += section
        }
        adapter.update()
        // A section with no items yet is loaded from scratch, with false, as the scroll listener
        // also passes when the items are empty.
        if (section.items.isEmpty()) {
            updateSection(section, false)
        }
    }

    fun getContainer(): View = container

    fun addScrollListener(listener: RecyclerView.OnScrollListener) = list.addOnScrollListener(listener)

    fun removeScrollListener(listener: RecyclerView.OnScrollListener) = list.removeOnScrollListener(listener)

    /**
     * Only the item event subscription is held here; the toolbar's menu subscription ends when the
     * toolbar leaves its window.
     */
    override fun onDestroy() = subscriptions.clear()

    override fun onResume() {}

    override fun onPause() {}

    /**
     * The page counts as ready once the section has at least one item.
     */
    override fun isReady(): Boolean = section.items.isNotEmpty()

    override fun getSection(): Section = section

    override fun getFeedItems(): List<FeedItem> = section.items

    /** A list page is created without a saved state. */
    override fun saveState(): Bundle? = null

    override fun setSelected(isSelected: Boolean, userInitiated: Boolean) {}

    /** The rows: the items with separators between them, then a loading row or an error row. */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows: List<NavAction> = emptyList()

        fun update() {
            // For items a, b, c the rows are a, separator, b, separator, c, then an error row if
            // the last update failed, else a loading row unless the section reached its end. An
            // empty section gives only that last row, or nothing.
            rows = section.items.flatMapIndexed { i, item ->
                if (i == 0) listOf(NavAction.ofFeedItem(item)) else listOf(NavAction.ofSeparator(), NavAction.ofFeedItem(item))
            } + when {
                updateFailed -> listOf(NavAction.ofError())
                !section.reachedEnd() -> listOf(NavAction.ofLoading())
                else -> emptyList()
            }
            // The rows are rebuilt from scratch each time, so the whole list is rebound.
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        /**
         * Storyboard items get their own type, so their rows are built as StoryboardItemView;
         * other rows keep their NavAction type.
         */
        override fun getItemViewType(position: Int): Int =
                if (rows[position].item?.isStoryboard() == true) TYPE_STORYBOARD else rows[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Any type not matched here, such as a separator, gets the separator layout.
            val view = when (viewType) {
                TYPE_STORYBOARD -> StoryboardItemView(parent.context)
                NavAction.ACTION_FEED_ITEM -> inflater.inflate(R.layout.section_item, parent, false)
                NavAction.ACTION_LOADING -> inflater.inflate(R.layout.section_list_loading, parent, false)
                NavAction.ACTION_ERROR -> inflater.inflate(R.layout.section_list_error, parent, false).apply {
                    // Tapping the error row retries with the same arguments the scroll listener
                    // uses.
                    setOnClickListener { updateSection(section, section.items.isNotEmpty()) }
                }
                else -> inflater.inflate(R.layout.section_list_separator, parent, false)
            }
            // Inflated views carry parent-made params, but a StoryboardItemView built directly has
            // none, so it gets full width and wrap height.
            view.layoutParams = view.layoutParams ?: RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Separator, loading and error rows carry no item and need no binding.
            val item = rows[position].item ?: return
            val view = holder.itemView
            if (view is StoryboardItemView) {
                view.bind(section, item)
            } else {
                bindItem(view, item, section, reportingPrefix)
            }
        }
    }

    companion object {
        /**
         * It must differ from every NavAction type, because getItemViewType returns either kind
         * and onCreateViewHolder tells them apart by value.
         */
        private const val TYPE_STORYBOARD = 100

        /**
         * The section's toolbar: its title, up navigation where the activity has one to go back to,
         * the follow button and the menu, with the ad debug menu once the feed names an ad unit.
         */
        @JvmStatic
        fun createToolbar(activity: FlipboardActivity, section: Section, navFrom: String, parent: ViewGroup): FLToolbar {
            val toolbar = LayoutInflater.from(activity).inflate(R.layout.section_toolbar, parent, false) as FLToolbar
            toolbar.title = section.title
            // Up navigation shows only when the activity is not the root of its task.
            toolbar.configure(!activity.isTaskRoot, false, navFrom)
            toolbar.showFollowButton(section, navFrom)
            // The menu is cleared before it is inflated so that rebuilding it after each finished
            // update does not add its items twice.
            val buildMenu = {
                toolbar.menu.clear()
                toolbar.inflateMenu(R.menu.section_toolbar)
                toolbar.addDfpDebugMenu(section)
            }
            buildMenu()
            // This subscription is not in any disposable; bindToView ends it when the toolbar is
            // detached from its window.
            ObservableUtil.bindToView(section.itemEventBus.events().filter { it is Section.ItemEvent.UpdateFinished }, toolbar).subscribe { buildMenu() }
            return toolbar
        }

        /**
         * Shows an item's title and description in a section_item view; a video item plays when
         * tapped, a YouTube one of a section in the YouTube player.
         */
        @JvmStatic
        fun bindItem(view: View, item: FeedItem, section: Section? = null, navFrom: String = "") {
            view.findViewById<TextView>(R.id.section_item_title).text = item.title
            view.findViewById<TextView>(R.id.section_item_description).text = item.description
            // A YouTube video with a section goes through openItem, one without a section plays
            // through startVideo, and a non-video without a section is left unclickable.
            if (item.isVideo() && (section == null || item.getService() != "youtube")) {
                view.setOnClickListener {
                    VideoPlayerUtil.startVideo(view.context as Activity, section?.remoteId, item.id, item, item.sourceURL, navFrom, true, true,
                            UsageEvent.PlaybackStartMethodData.tap.name)
                }
            } else if (section != null) {
                view.setOnClickListener { ActivityNavigator.openItem(view.context, section, item, navFrom) }
            } else {
                // The adapter reuses views, so an earlier listener must be dropped; setting a
                // listener, even null, marks the view clickable, hence the next line.
                view.setOnClickListener(null)
                view.isClickable = false
            }
        }
    }
}
