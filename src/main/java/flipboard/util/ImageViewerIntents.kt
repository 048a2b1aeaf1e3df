package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.DetailActivity

object ImageViewerIntents {
    /** Shows an image item of the section in the reader; opened within the app unless said otherwise. */
    @JvmStatic
    fun create(context: Context, itemId: String?, sectionId: String?, openedInternally: Boolean, navFrom: String): Intent =
            Intent(context, DetailActivity::class.java).putExtra("sid", sectionId).putExtra("extra_current_item", itemId)
                    .putExtra("flipboard_nav_from", navFrom).putExtra("extra_opened_from_widget", !openedInternally)
}
