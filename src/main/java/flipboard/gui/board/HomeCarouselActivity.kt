/*
 * Reads the mode from the intent and gives the pager an adapter that makes a TopicSpaceView page
 * for a section when the pager asks for that position, keeping the live pages in a SparseArray by
 * position. The activity's resume, pause and destroy calls go only to those live pages. Their
 * saved states go into the activity's bundle as page_<index> and are read back when a page at that
 * index is made. In default mode, a user state change rebuilds the adapter if the section list
 * differs.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.core.util.forEach
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import core.feed.SectionListPresenter
import core.res.R
import core.toolbox.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.gui.personal.FLViewPager
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserEventBus
import flipboard.service.UserStateChangedEvent
import flipboard.space.TopicSpaceView
import io.reactivex.rxjava3.disposables.Disposable
import java.io.Serializable

/**
 * The home: the user's sections, a page each, side by side in a pager; or the page of a single
 * section. The activity's resume, pause and destroy, and the pager's page changes, go on to the pages.
 */
class HomeCarouselActivity : FlipboardActivity() {
    private lateinit var pager: FLViewPager
    /**
     * One model shared by every page.
     */
    private val model = SectionListPresenter.Model()
    private var adapter: Adapter? = null
    /**
     * The activity's saved bundle, kept for the activity's whole life, so a page that is made
     * again later still reads the state saved under its index.
     */
    private var savedPages: Bundle? = null
    private var userEvents: Disposable? = null

    /** What the home shows. */
    sealed class Mode : Serializable {
        /** The user's sections. */
        class Default : Mode()

        /** One section. */
        class SingleSection(val remoteId: String, val title: String?) : Mode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedPages = savedInstanceState
        pager = FLViewPager(this).apply { id = R.id.home_carousel_pager }
        setContentView(pager)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Only the page at the new position is selected; every other live page is told it
                // isn't, as a user action.
                adapter?.pages?.forEach { index, page -> page.setSelected(index == position, true) }
            }
        })
        val user = FlipboardManager.instance.user
        // A missing extra, or a value that isn't a Mode, falls back to the default sections.
        val mode = intent.getSerializableExtra(EXTRA_MODE) as? Mode
        if (mode is Mode.SingleSection) {
            showSections(listOf(user.getSectionByLink(ValidSectionLink(mode.remoteId, mode.title))))
        } else {
            showSections(user.sections)
            // Only the default mode follows user state changes, delivered on the main thread; a
            // single section page stays fixed.
            userEvents = UserEventBus.instance.events().filter { it is UserStateChangedEvent }.observeOnMain()
                    .subscribe { showSections(FlipboardManager.instance.user.sections) }
        }
    }

    /** Makes a page for each section, unless the pages show those sections already. */
    private fun showSections(sections: List<Section>) {
        // Lists compare element by element, so a rebuild with the same sections in the same order
        // keeps the adapter and its pages, while [A, B] followed by [B, A] makes a new adapter.
        // The first call always builds one, since adapter is null then.
        if (sections != adapter?.sections) {
            adapter = Adapter(sections)
            pager.adapter = adapter
        }
    }

    override fun onResume() {
        super.onResume()
        adapter?.pages?.forEach { _, page -> page.onResume() }
    }

    override fun onPause() {
        adapter?.pages?.forEach { _, page -> page.onPause() }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        adapter?.pages?.forEach { index, page -> outState.putBundle("page_$index", page.saveState()) }
    }

    override fun onDestroy() {
        // The subscription is dropped first, so no rebuild starts while the pages are torn down.
        userEvents?.dispose()
        adapter?.pages?.forEach { _, page -> page.onDestroy() }
        super.onDestroy()
    }

    private inner class Adapter(val sections: List<Section>) : PagerAdapter() {
        val pages = SparseArray<TopicSpaceView>()

        override fun getCount() = sections.size

        override fun isViewFromObject(view: View, page: Any) = (page as TopicSpaceView).getContainer() === view

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Only the page that is current when it is made attaches its flip view.
            val selected = position == pager.currentItem
            val page = TopicSpaceView(this@HomeCarouselActivity, model, sections[position], intent.getStringExtra(EXTRA_NAV_FROM) ?: "home",
                    hideToolbar = false, showUnderline = true, topOffset = 0, attachFlipView = selected)
            // Null when nothing was saved at this position.
            page.onCreate(savedPages?.getBundle("page_$position"))
            container.addView(page.getContainer())
            page.setSelected(selected, false)
            pages.put(position, page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView((page as TopicSpaceView).getContainer())
            page.onDestroy()
            pages.remove(position)
        }
    }

    companion object {
        private const val EXTRA_MODE = "extra_home_mode"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, mode: Mode): Intent =
                Intent(context, HomeCarouselActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom).putExtra(EXTRA_MODE, mode)
    }
}
