package flipboard.gui.tabs

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import core.app.R

/** A row of tabs over a pager, one for each page with its icon: a tap on a tab shows its page, and the page shown marks its tab. */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Shows the tabs of the pager's pages, the one at the position first. */
    fun setViewPager(position: Int, pager: ViewPager, adapter: TabPagerAdapter) {
        removeAllViews()
        for (page in 0 until adapter.count) {
            addView(ImageView(context).apply {
                setImageResource(adapter.getTabIcon(page))
                setOnClickListener { pager.currentItem = page }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(selected: Int) = select(selected)
        })
        pager.currentItem = position
        select(position)
    }

    private fun select(position: Int) = (0 until childCount).forEach { page ->
        getChildAt(page).apply {
            isSelected = page == position
            setBackgroundResource(if (isSelected) R.color.gray else 0)
        }
    }
}
