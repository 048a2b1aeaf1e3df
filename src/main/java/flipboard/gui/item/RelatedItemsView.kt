/*
 * Builds a flippable page of related items: a large title over one inflated section_item row for
 * each item. Only the companion's create can build it, because the constructor is private; create
 * lays the view out and fills it in a single apply. Tapping a row opens that related item's source
 * address.
 */
package flipboard.gui.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import core.feed.SectionListPresenter
import core.res.R
import flipboard.app.flipping.FlippableItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityNavigator

/** A page of items related to the one read, under a title; a tap opens an item's web page. */
class RelatedItemsView private constructor(context: Context) : LinearLayout(context), FlippableItem {
    override fun getView(): View = this

    companion object {
        @JvmStatic
        fun create(context: Context, title: String?, items: List<FeedItem>, section: Section?, item: FeedItem?, navFrom: String?) = RelatedItemsView(context).apply {
            orientation = VERTICAL
            addView(TextView(context).apply {
                text = title
                textSize = 24f
            })
            for (related in items) {
                addView(LayoutInflater.from(context).inflate(R.layout.section_item, this, false).apply {
                    SectionListPresenter.bindItem(this, related)
                    // An item with no title opens with an empty title, and without navFrom the
                    // nav-from label is "related".
                    setOnClickListener { ActivityNavigator.openUrl(context, related.title.orEmpty(), related.sourceURL, navFrom ?: "related") }
                })
            }
        }
    }
}
