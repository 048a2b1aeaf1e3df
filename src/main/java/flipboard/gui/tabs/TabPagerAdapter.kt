package flipboard.gui.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** A pager's pages, a fragment each, with an icon for each page's tab; the pager tells each page when it shows it. */
@Suppress("DEPRECATION")
abstract class TabPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    abstract fun getFragment(position: Int): Fragment

    /** The drawable of the page's tab, or 0 for none. */
    open fun getTabIcon(position: Int): Int = 0

    override fun getItem(position: Int): Fragment = getFragment(position)
}
