package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.Section

/** An item's social actions in a bar of their own under the item, as large screens show them. */
class SocialBarTablet(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val toolbar = FLToolbar(context).also { addView(it) }

    fun setItem(item: FeedItem, section: Section, hasPrivateCommentBar: Boolean) =
            toolbar.setSocialActions(section, item, true, item.primaryItem.getCanReply(), item, "detail", hasPrivateCommentBar)

    /** A button that goes back to the section that the item was opened from. */
    fun addSStreamHomeButton(originSection: Section, navFrom: String, title: String?) = toolbar.addSectionHomeButton(originSection, navFrom, title)
}
