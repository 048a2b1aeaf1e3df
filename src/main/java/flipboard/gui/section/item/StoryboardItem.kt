package flipboard.gui.section.item

import android.view.View
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.Locale

/** A card that shows a storyboard: a package of stories. */
interface StoryboardItem {
    val item: FeedItem
    val view: View
    val isHeaderVisible: Boolean

    fun bind(section: Section?, item: FeedItem?)

    fun setImageTopMargin(margin: Int): Boolean

    fun setActionClickListener(actionId: Int, listener: View.OnClickListener)
}

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

fun String.nullIfBlank(): String? = ifBlank { null }

object StringFormatter {
    /** Fills a string resource's format in the user's locale. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)
}
