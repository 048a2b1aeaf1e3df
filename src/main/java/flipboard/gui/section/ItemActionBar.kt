/*
 * Puts a share button under an item's card and shares the bound item's address through the system
 * chooser. bind has to run first: until it does, item is null and a tap does nothing.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import core.res.R
import core.toolbox.getColorCompat
import flipboard.model.FeedItem
import flipboard.service.Section

/** The actions under an item's card; action 0 shares the item. */
class ItemActionBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val share = TextView(context).apply { setText(R.string.share_button) }
    private var item: FeedItem? = null

    init {
        addView(share)
        share.setOnClickListener {
            item?.sourceURL?.let { url ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                context.startActivity(Intent.createChooser(send, null))
            }
        }
    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        // An item without an address hides the button, so the button shows only when there is a
        // URL to send.
        share.visibility = if (item.sourceURL == null) View.GONE else View.VISIBLE
    }

    /** White text over a dark card. */
    fun setInverted(inverted: Boolean) = share.setTextColor(context.getColorCompat(if (inverted) R.color.white else R.color.black))

    /**
     * Any other action id finds no view, so callers must handle null.
     */
    fun findActionView(actionId: Int): View? = if (actionId == 0) share else null
}
