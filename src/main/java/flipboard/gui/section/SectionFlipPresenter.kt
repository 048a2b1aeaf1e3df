/*
 * Lays a section's items out as pages of a FlipView and keeps those pages in step with the
 * section's feed. onCreate sets up two triggers: selecting the last page asks for more items, and
 * each finished update rebuilds every page through showPages while staying on the current page.
 * The page index is saved by saveState and read back from the bundle given to onCreate, and
 * onDestroy drops the update subscription.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import core.feed.SectionListPresenter
import core.res.R
import core.toolbox.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipView
import flipboard.gui.board.PagePresenter
import flipboard.gui.section.item.StoryboardItemV2View
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.service.updateSection
import flipboard.space.TopicSpaceView
import flipboard.util.ActivityNavigator
import io.reactivex.rxjava3.disposables.Disposable

/**
 * A section's items on the pages of a FlipView, after a cover page with the section's title unless
 * the first page is disabled: one item a page, or a list of a few with the Flip-O section list.
 * Reaching the last page loads the next page of the feed.
 */
class SectionFlipPresenter(
        private val reportingPrefix: String,
        linkedSection: Section?,
        postLinkedSection: Section?,
        postFeedItem: FeedItem?,
        deleteOnExit: Boolean,
        private val section: Section,
        subsectionLinks: List<ValidSectionLink>?,
        viewState: TopicSpaceView.ViewState,
        onSubsectionSelectedListener: (ValidSectionLink) -> Unit,
        private val disableFirstPageInFlipView: Boolean,
        private val useFlipOSectionListView: Boolean,
        private val hideToolbar: Boolean,
        needTopInset: Boolean,
        hasTitleBar: Boolean,
        fromSectionCarousel: Boolean,
        containerActivityProvider: () -> FlipboardActivity) : PagePresenter {

    private val activity = containerActivityProvider()
    val flipView = FlipView(activity)
    private var subscription: Disposable? = null

    override fun onCreate(bundle: Bundle?) {
        // Reaching the last page of a section that already has items calls updateSection with
        // true. An empty section is left to the call with false at the end of onCreate.
        flipView.addPageSelectedListener { index, _ ->
            if (index == flipView.numberOfPages - 1 && section.items.isNotEmpty()) {
                updateSection(section, true)
            }
        }
        // Each finished update rebuilds all pages from section.items and passes the current index,
        // so the reader keeps the same page number; observeOnMain keeps this view work on the main
        // thread.
        subscription = section.itemEventBus.events().observeOnMain().subscribe { event ->
            if (event is Section.ItemEvent.UpdateFinished) {
                showPages(flipView.currentViewIndex)
            }
        }
        // The first build uses the saved page, or 0 when there is no bundle; showPages clamps it
        // if there are now fewer pages.
        showPages(bundle?.getInt(STATE_PAGE) ?: 0)
        if (section.items.isEmpty()) {
            updateSection(section, false)
        }
    }

    private fun showPages(index: Int) {
        flipView.removeAllPages()
        if (!disableFirstPageInFlipView) {
            val cover = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            if (!hideToolbar) {
                cover.addView(SectionListPresenter.createToolbar(activity, section, reportingPrefix, cover))
            }
            cover.addView(TextView(activity).apply {
                text = section.title
                textSize = 32f
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            flipView.addPage(cover)
        }
        // With the Flip-O list, items go three to a page, so seven items make pages of 3, 3 and 1.
        // Otherwise each item gets its own page, and every view takes an equal share of its page's
        // height.
        for (items in section.items.chunked(if (useFlipOSectionListView) 3 else 1)) {
            val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            for (item in items) {
                val view = if (item.isStoryboard()) {
                    StoryboardItemV2View(activity).apply { bind(section, item) }
                } else {
                    LayoutInflater.from(activity).inflate(R.layout.section_item, page, false).also { SectionListPresenter.bindItem(it, item, section, reportingPrefix) }
                }
                page.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            flipView.addPage(page)
        }
        // Clamps the index to the last page: with a cover and two item pages, a saved index of 5
        // flips to 2. With no pages at all, the target becomes -1.
        flipView.flipTo(index.coerceAtMost(flipView.numberOfPages - 1), true)
    }

    override fun onDestroy() {
        subscription?.dispose()
    }

    override fun onResume() {}

    override fun onPause() {}

    override fun isReady(): Boolean = section.items.isNotEmpty()

    override fun getSection(): Section = section

    override fun getFeedItems(): List<FeedItem> = section.items

    override fun saveState(): Bundle = Bundle().apply { putInt(STATE_PAGE, flipView.currentViewIndex) }

    override fun setSelected(isSelected: Boolean, userInitiated: Boolean) {}

    companion object {
        private const val STATE_PAGE = "page"
    }
}
