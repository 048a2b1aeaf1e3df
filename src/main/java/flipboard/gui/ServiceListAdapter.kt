/*
 * Binds a list of drawer items to list rows: a header gets a plain text view, and any other item
 * gets a row whose title, description and icon come from the item. The adapter keeps its own list,
 * which setItems replaces and add extends, and each change calls notifyDataSetChanged so the list
 * redraws.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import core.res.R
import flipboard.activities.FlipboardActivity
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemBase
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.SectionListItem
import flipboard.util.ImageLoader

/** A drawer list: headers, which take no taps, over rows with an icon, a title and a line under it. */
class ServiceListAdapter(private val activity: FlipboardActivity, header: View?, footer: View?) : BaseAdapter() {
    /**
     * The adapter's own copy: setItems copies the elements in, so later changes to the caller's
     * list show only once that list is passed again.
     */
    private val items = ArrayList<ContentDrawerListItem>()

    fun setItems(items: List<ContentDrawerListItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun add(item: ContentDrawerListItem) {
        items += item
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    /**
     * Ids are positions, so an item's id changes when it moves.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    /**
     * Headers are type 0 and rows type 1, so the list hands back only a recycled view of the same
     * kind, which keeps the cast to TextView below valid.
     */
    override fun getItemViewType(position: Int) = if (items[position] is ContentDrawerListItemHeader) 0 else 1

    override fun isEnabled(position: Int) = items[position] !is ContentDrawerListItemHeader

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        if (item is ContentDrawerListItemHeader) {
            val header = (convertView ?: LayoutInflater.from(activity).inflate(R.layout.content_drawer_header, parent, false)) as TextView
            header.text = item.title
            return header
        }
        val row = convertView ?: LayoutInflater.from(activity).inflate(R.layout.content_drawer_row, parent, false)
        // Every item that isn't a header must be a ContentDrawerListItemBase, or this cast throws.
        val base = item as ContentDrawerListItemBase
        row.findViewById<TextView>(R.id.content_drawer_row_title).text = when (item) {
            is ConfigService -> item.name
            is SectionListItem -> item.title
            else -> null
        }
        row.findViewById<TextView>(R.id.content_drawer_row_description).apply {
            text = base.description
            // Visibility is set on each bind because rows are recycled; a null or empty
            // description hides the line.
            visibility = if (base.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        val icon = row.findViewById<ImageView>(R.id.content_drawer_row_icon)
        ImageLoader.with(activity).placeholder(R.drawable.avatar_default).apply { if (base.clipRound) circle() }.load(base.icon).into(icon)
        return row
    }
}
