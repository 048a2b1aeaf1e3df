package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.viewpager.widget.PagerAdapter
import core.res.R
import flipboard.activities.FlipboardActivity
import flipboard.flip.ViewHelper
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.ContentGuideSection
import flipboard.model.SectionListItem

/**
 * Explore's pages, one for each group of the content guide: the group's sections in a list, a tap
 * opening the section's page. The first page is marked active for page tracking while resumed.
 */
class DiscoveryPagerAdapter(private val activity: FlipboardActivity) : PagerAdapter() {
    private var sections: List<ContentGuideSection> = emptyList()
    private var firstPage: View? = null
    private var firstPageActive = false

    fun setSections(sections: List<ContentGuideSection>) {
        this.sections = sections
        notifyDataSetChanged()
    }

    /** The position of the group with the id, or -1. */
    fun getGroupPosition(id: String): Int = sections.indexOfFirst { it.id == id }

    fun resumeFirstPage() = setFirstPageActive(true)

    fun pauseFirstPage() = setFirstPageActive(false)

    private fun setFirstPageActive(active: Boolean) {
        firstPageActive = active
        firstPage?.let { ViewHelper.setPageActive(it, active) }
    }

    override fun getCount() = sections.size

    override fun getPageTitle(position: Int): CharSequence? = sections[position].title

    override fun isViewFromObject(view: View, page: Any) = view === page

    /** The groups may have changed: every page is made again. */
    override fun getItemPosition(page: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(activity).inflate(R.layout.left_drawer_listview, container, false) as ListView
        val adapter = ServiceListAdapter(activity, null, null)
        adapter.setItems(sections[position].feeds)
        page.adapter = adapter
        page.setOnItemClickListener { _, _, index, _ -> SectionLinkNavigator.forItem(adapter.getItem(index) as SectionListItem).open(activity, "explore") }
        if (position == 0) {
            firstPage = page
            ViewHelper.setPageActive(page, firstPageActive)
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
        if (page === firstPage) {
            firstPage = null
        }
    }
}
