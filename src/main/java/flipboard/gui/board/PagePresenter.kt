package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section

/** A page of the home that shows a section, driven by its host's lifecycle and page changes. */
interface PagePresenter {
    fun onCreate(bundle: Bundle?)

    fun onDestroy()

    fun onResume()

    fun onPause()

    fun isReady(): Boolean

    fun getSection(): Section?

    fun getFeedItems(): List<FeedItem>?

    /** The page's state, for onCreate when its host is created again. */
    fun saveState(): Bundle?

    fun setSelected(isSelected: Boolean, userInitiated: Boolean)
}
