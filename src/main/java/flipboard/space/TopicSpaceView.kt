/*
 * Shows one topic section as a page, either flippable on its own or split into subsection tabs,
 * and forwards the page lifecycle to whichever child page is current. onCreate asks for a fresh
 * copy of the section and waits for it on a subject. If the updated section has a sidebar group
 * rendered as "tabs", its first tab is loaded; otherwise the section itself is shown, restored
 * from the bundle. loadSection swaps the child page: a SectionListPresenter when subsections are
 * listed, otherwise a SectionFlipPresenter wrapped in pull-to-refresh. Flip progress and page
 * changes are turned into edge signals for onEdgeCallback.
 */
package flipboard.space

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import core.app.feature.flags.Experiments
import core.feed.SectionListPresenter
import core.res.R
import core.toolbox.getColorCompat
import core.toolbox.observeOnMain
import core.toolbox.rx.ObserverAdapter
import common.util.ObservableUtil
import shared.usage.UsageLogger

import flipboard.activities.FlipboardActivity
import flipboard.gui.PullToRefreshLayout
import flipboard.gui.board.PagePresenter
import flipboard.gui.section.SectionFlipPresenter
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.updateSection
import flipboard.service.updateSections
import flipboard.toolbox.usage.UsageEvent

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * PagePresenter that owns a container view and replaces its single child page whenever a different
 * section is loaded; onEdgeCallback receives true while the flip view is away from or between its
 * first page.
 */
class TopicSpaceView @SuppressLint("InflateParams") constructor(
        private val activity: FlipboardActivity,
        private val model: SectionListPresenter.Model,
        private val section: Section,
        private val navFrom: String,
        private val linkedSection: Section? = null,
        private val feedItem: FeedItem? = null,
        private val hideToolbar: Boolean,
        private val showUnderline: Boolean,
        private val topOffset: Int,
        private val attachFlipView: Boolean,
        private val onEdgeCallback: ((isMiddle: Boolean) -> Unit)? = null) : PagePresenter {

    private val contentView = LayoutInflater.from(activity).inflate(R.layout.topic_space, null) as ViewGroup
    private val sectionContainer = contentView.findViewById(R.id.topic_space_section_container) as ViewGroup
    private val subsectionsBar = contentView.findViewById(R.id.topic_space_subsections_bar) as TopicSpaceSubsectionsBar
    private val loadingProgress = contentView.findViewById(R.id.topic_space_loading) as ProgressBar

    init {
        // The bar draws its own underline only when showUnderline is false; when it is true, the
        // bar is instead pushed down by the carousel title bar height.
        subsectionsBar.setShowUnderline(!showUnderline)
        if (showUnderline) {
            (subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            }.also {
                subsectionsBar.layoutParams = it
            }
        }
        // SRC_IN keeps the spinner's own shape and alpha but paints it in the brand colour.
        loadingProgress.indeterminateDrawable.setColorFilter(activity.getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Read once per instance, so the tab layout chosen here does not change for the life of this
     * view.
     */
    private val tabsEnabled = Experiments.tabsEnabled()

    /**
     * One holder shared by the subsections bar and every child page created here, so saved state
     * outlives page swaps.
     */
    private val viewState = ViewState()

    override fun onCreate(bundle: Bundle?) {
        // A PublishSubject only delivers items sent after subscription, which is why it is
        // subscribed below before updateSections is called; toSerialized makes concurrent onNext
        // calls safe.
        val observable: Subject<List<Section>> = PublishSubject.create<List<Section>>().toSerialized()

        observable.observeOnMain().doOnNext { updateFeedSections: List<Section> ->
            // Subsections come from the first sidebar group that is rendered as tabs
            val tabs: List<ValidSectionLink>? = updateFeedSections.getOrNull(0)?.sidebarGroups
                    ?.firstOrNull { sidebarGroup -> sidebarGroup.renderHints.firstOrNull { it.type == "tabs" } != null }
                    ?.items?.mapNotNull { item -> item.toValidSectionLink() }

            // No tab group, or a tab group with no valid links, falls back to the plain section.
            if (tabs == null || tabs.isEmpty()) {
                restoreFromBundle(bundle)
            } else {
                val defaultSubsection =  tabs[0]

                if (tabsEnabled) {
                    if (showUnderline) {
                        // Tapping a tab loads it as a sub-tab (isSubtab true), so the page reports
                        // with the "subtab" prefix instead of navFrom.
                        subsectionsBar.setSubsections(tabs, defaultSubsection.remoteId, viewState) { subsection: ValidSectionLink ->
                            loadSection(FlipboardManager.instance.user.getSectionByLink(subsection), true, true, true)
                        }

                        // The first load is posted to a later main-thread message, after the tabs
                        // have been set on the bar.
                        subsectionsBar.post({
                            loadSection(FlipboardManager.instance.user.getSectionByLink(defaultSubsection), true, false, true)
                        })
                    } else {
                        subsectionsBar.visibility = View.GONE
                        // The bar stays hidden and the tabs are handed to the list page itself
                        // through subsectionLinks.
                        loadSection(FlipboardManager.instance.user.getSectionByLink(defaultSubsection), true, false, true, subsections = tabs)
                    }
                } else {
                    subsectionsBar.visibility = View.GONE
                    // Without tabs enabled the section is shown as a flip page, with the tabs
                    // passed along as subsection links.
                    loadSection(FlipboardManager.instance.user.getSectionByLink(defaultSubsection), true, false, false, subsections = tabs)
                }
            }
        }.doFinally {
            // Runs when the stream terminates or is disposed, removing the spinner from the
            // layout.
            loadingProgress.visibility = View.GONE
            getContainer().removeView(loadingProgress)
        }.subscribe(ObserverAdapter())

        // When updateSections returns false, the section is shown at once from the bundle.
        if (!updateSections(listOf(section), false, 0, updateFeedSubject = observable)) {
            restoreFromBundle(bundle)
        }
    }

    /**
     * Shows the root section itself; the list layout is used only when the section asks for it,
     * and the bundle reaches only the flip page, because list pages are created with
     * onCreate(null).
     */
    private fun restoreFromBundle(bundle: Bundle?) {
        subsectionsBar.visibility = View.GONE
        loadSection(section, false, false, section.usesListLayout(), bundle)
    }

    /**
     * Compared in loadSection so that asking for the section already shown does not rebuild the
     * page.
     */
    private var currentSection: Section? = null
    private var currentPage: PagePresenter? = null
    private var selected = false

    /**
     * With no page yet, the lifecycle calls do nothing and isReady reports true.
     */
    override fun onDestroy() = currentPage?.onDestroy() ?: Unit

    override fun isReady() = currentPage?.isReady() ?: true

    override fun getSection() = currentSection

    override fun getFeedItems() = currentPage?.getFeedItems()

    override fun onPause() = currentPage?.onPause() ?: Unit

    override fun onResume() = currentPage?.onResume() ?: Unit

    fun getContainer() = contentView

    private var subsectionsBarTranslation = 0F
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Moves the bar with the content and clamps it between fully hidden and fully shown.
            // Example with a 120 px bar: at 0, scrolling dy 50 gives -50, another dy 100 gives
            // -150, clamped to -120, then dy -30 gives -90.
            subsectionsBarTranslation = (subsectionsBarTranslation - dy).coerceIn(-subsectionsBar.height.toFloat(), 0F)
            subsectionsBar.translationY = subsectionsBarTranslation
        }
    }

    private fun loadSection(
            newSection: Section,
            animate: Boolean,
            isSubtab: Boolean,
            hasSubsections: Boolean,
            bundle: Bundle? = null,
            subsections: List<ValidSectionLink>? = null) {
        if (currentSection != newSection) {
            currentSection = newSection
            // The old page is deselected and destroyed before the new one is built, so only one
            // page is ever attached.
            sectionContainer.removeAllViews()
            currentPage?.setSelected(false, false)
            currentPage?.onDestroy()
            val pageView: View
            val page: PagePresenter
            if (hasSubsections) {
                // Detaches the scroll listener from the old page and slides the bar back fully
                // into view, so the new page starts with an unhidden bar.
                if (animate && subsectionsBar.visibility == View.VISIBLE) {
                    (currentPage as? SectionListPresenter)?.removeScrollListener(scrollListener)
                    subsectionsBarTranslation = 0F
                    subsectionsBar.animate().translationY(0F).setDuration(200L).start()
                }
                // onSectionSelected removes the shown section from model.sections and then loads
                // the chosen link as a sub-tab with the same subsection list.
                page = SectionListPresenter(
                        activity = activity,
                        model = model,
                        section = newSection,
                        reportingPrefix = if (isSubtab) "subtab" else navFrom,
                        hideToolbar = hideToolbar,
                        showTitleBar = showUnderline,
                        expanded = animate && subsectionsBar.visibility == View.VISIBLE,
                        parentTopOffset = subsectionsBar.height,
                        onSectionSelected = {
                            model.sections.remove(newSection)
                            loadSection(FlipboardManager.instance.user.getSectionByLink(it), true, true, true, subsections = subsections) // sub-tab
                        },
                        linkedSection = if (animate) section else null,
                        subsectionLinks = subsections,
                        viewState = viewState,
                        postLinkedSection = linkedSection,
                        postFeedItem = feedItem)
                page.onCreate(null)
                // The bar hides on scroll only when the bar is visible and the load is animated.
                if (animate && subsectionsBar.visibility == View.VISIBLE) {
                    page.addScrollListener(scrollListener)
                }
                pageView = page.getContainer()
            } else {
                (currentPage as? SectionFlipPresenter)?.flipView?.run {
                    // Unhooks the old flip view so that it stops driving the edge callbacks.
                    removeFlipProgressListener(this@TopicSpaceView::onFlipProgressChanged)
                    removePageSelectedListener(this@TopicSpaceView::onPageSelected)
                }
                page = SectionFlipPresenter(
                        reportingPrefix = if (isSubtab) "subtab" else navFrom,
                        linkedSection = if (animate) section else null,
                        postLinkedSection = linkedSection,
                        postFeedItem = feedItem,
                        deleteOnExit = true, section = newSection,
                        subsectionLinks = subsections, viewState = viewState,
                        onSubsectionSelectedListener = {
                            loadSection(FlipboardManager.instance.user.getSectionByLink(it), true, true, false, subsections = subsections) // sub-tab
                        }, disableFirstPageInFlipView = !showUnderline && !FlipboardManager.instance.user.isFirstFlipPageEnabled(),
                        useFlipOSectionListView = FlipboardManager.instance.isFlipOSectionListEnabled() && !newSection.isExcludedFromFlipOList(),
                        hideToolbar = hideToolbar,
                        needTopInset = showUnderline || animate,
                        hasTitleBar = showUnderline,
                        fromSectionCarousel =  false,
                        containerActivityProvider = { activity }).apply flipPage@{
                    // The new flip view reports its progress and page changes back to this view.
                    flipView.addFlipProgressListener(this@TopicSpaceView::onFlipProgressChanged)
                    flipView.addPageSelectedListener(this@TopicSpaceView::onPageSelected)
                    flipView.setBlockParentTouchesAfterFirstPage(true)
                    onCreate(bundle)
                    if (attachFlipView) {
                        // Only when attachFlipView is set does the activity treat this flip view
                        // as its active one from the start.
                        activity.setActiveFlipView(flipView)
                    }
                    val refreshLayout = PullToRefreshLayout(activity).apply {
                        // The refresh indicator starts at topOffset and travels down by the
                        // carousel pull-to-refresh offset.
                        setProgressViewOffset(false, topOffset,
                                topOffset + activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset))
                        setColorSchemeResources(R.color.brand_red)
                        setOnRefreshListener(SectionReloadListener(this, newSection, this@flipPage))
                        addView(this@flipPage.flipView)
                    }
                    pageView = refreshLayout
                    // The subscription is bound to pageView; load-more events are dropped, so the
                    // spinner follows only full section updates.
                    ObservableUtil.bindToView(newSection.itemEventBus.events(), pageView)
                            .filter(NonLoadMoreFilter)
                            .observeOnMain()
                            .doOnNext(RefreshStateConsumer(refreshLayout))
                            .subscribe(ObserverAdapter())
                }
            }
            // currentPage is assigned last, after the page receives the stored selection, so
            // forwarded calls reach the new page only once it is in place.
            sectionContainer.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            page.setSelected(selected, false)
            currentPage = page
        } else if (!isReady()) {
            // Same section requested again: it is not rebuilt, but if its page is not ready, the
            // current page is paused.
            onPause()
        }
    }

    override fun saveState() = currentPage?.saveState()

    override fun setSelected(isSelected: Boolean, userInitiated: Boolean) {
        // Kept so a page created later by loadSection starts with the same selection.
        selected = isSelected
        currentPage?.setSelected(isSelected, userInitiated)
    }

    private fun onFlipProgressChanged(flipProgress: Float, fromPage: Int, toPage: Int) {
        // Example: a progress of 0.0005 becomes 0 and 0.9995 becomes 1, so the exact comparisons
        // below still hold at rest.
        var normalizedProgress = flipProgress
        // Snap values that are close to 0 or 1 to exactly 0 or 1
        if (normalizedProgress < 0.001) {
            normalizedProgress = 0f
        } else if (normalizedProgress > 0.999) {
            normalizedProgress = 1f
        }
        // Flipping back to page 0 counts as "middle" until the flip completes; flipping away from
        // page 0 counts as "middle" as soon as progress leaves 0. Example: 0 to 1 at 0.3 sends
        // true, and 1 to 0 at 1.0 sends false.
        if (toPage == 0) {
            onEdgeCallback?.let { onEdgeCallback.invoke(normalizedProgress != 1f) }
        } else if (fromPage == 0) {
            onEdgeCallback?.let { onEdgeCallback.invoke(normalizedProgress != 0f) }
        }
    }

    private fun onPageSelected(pageIndex: Int, fadeIn: Boolean) {
        // Landing on the first page without a fade reports that the view is back at its edge.
        if (!fadeIn && pageIndex == 0) {
            onEdgeCallback?.invoke(false)
        }
        if (pageIndex > 0) {
            // Past the first page the flip view becomes the activity's active one; on page 0 it is
            // released.
            activity.setActiveFlipView((currentPage as? SectionFlipPresenter)?.flipView)
        } else {
            activity.setActiveFlipView(null)
        }
    }

    /**
     * Lets through every item event except load-more ones.
     */
    object NonLoadMoreFilter : Predicate<Section.ItemEvent> {
        override fun test(t: Section.ItemEvent): Boolean = !t.isLoadMore
    }

    class RefreshStateConsumer(private val refreshLayout: PullToRefreshLayout) : Consumer<Section.ItemEvent> {
        /**
         * Start events show the spinner and finish or failure events hide it; all other events
         * leave it unchanged.
         */
        override fun accept(state: Section.ItemEvent) {
            if (state is Section.ItemEvent.UpdateStarted) {
                refreshLayout.setRefreshing(true)
            } else if (state is Section.ItemEvent.UpdateFinished || state is Section.ItemEvent.UpdateFailed) {
                refreshLayout.setRefreshing(false)
            }
        }
    }

    class SectionReloadListener(
            private val refreshLayout: PullToRefreshLayout,
            private val targetSection: Section,
            page: PagePresenter) : SwipeRefreshLayout.OnRefreshListener {

        /**
         * Logs a pull-down reload for the section, then requests an update; when updateSection
         * returns false, the spinner is stopped here, otherwise it is left to the item events to
         * clear.
         */
        override fun onRefresh() {
            val event = UsageLogger.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, targetSection)
            event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
            event.submit()
            if (!updateSection(targetSection, false)) {
                refreshLayout.setRefreshing(false)
            }
        }
    }

    /**
     * A mutable holder, so every page sharing this instance reads and writes the same saved
     * Parcelable.
     */
    class ViewState {
        var savedState: Parcelable? = null
    }
}
