package flipboard.util

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.Account

object SectionLinkHelper {
    /** The link to the item's author's section; one with no id when the item names none. */
    fun getValidSectionLink(item: FeedItem): ValidSectionLink =
            item.authorSectionLink?.toValidSectionLink() ?: ValidSectionLink("", item.authorDisplayName)
}

/** The text with the title of each link in it shown in the color; the same for any signed-in account. */
fun String.buildFormattedText(links: List<ValidSectionLink>, color: Int, account: Account?): CharSequence {
    val text = SpannableString(this)
    for (title in links.mapNotNull { it.title }) {
        val start = indexOf(title)
        if (start >= 0) {
            text.setSpan(ForegroundColorSpan(color), start, start + title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    return text
}
