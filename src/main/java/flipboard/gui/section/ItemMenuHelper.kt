package flipboard.gui.section

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import core.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ShareHelper

/** The item menu's entries that ask the user first, then tell the API server. */
object ItemMenuHelper {
    /** The show-less question: fewer stories from the item's author, else from its section. */
    @JvmStatic
    fun getShowLessTitle(activity: Activity, item: FeedItem, section: Section, navFrom: String): String =
            activity.getString(R.string.show_less_from, item.authorDisplayName ?: section.title)

    @JvmStatic
    fun showLessLikeThis(activity: Activity, item: FeedItem, section: Section, title: String, navFrom: String) {
        AlertDialog.Builder(activity).setTitle(title).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok) { _, _ ->
            ShareHelper.post(activity, "mute", mapOf("section" to section.remoteId, "oid" to item.id, "author" to item.authorDisplayName, "nav_from" to navFrom), R.string.show_less_done)
        }.show()
    }

    /** Asks why the item is reported, then reports it. */
    @JvmStatic
    fun report(activity: Activity, item: FeedItem, section: Section, navFrom: String) {
        val reasons = activity.resources.getStringArray(R.array.report_reasons)
        AlertDialog.Builder(activity).setTitle(R.string.report).setItems(reasons) { _, which ->
            ShareHelper.post(activity, "report", mapOf("section" to section.remoteId, "oid" to item.id, "reason" to reasons[which], "nav_from" to navFrom), R.string.report_done)
        }.show()
    }
}
