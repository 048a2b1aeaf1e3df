package flipboard.util

import android.app.Activity
import flipboard.activities.TvVideoActivity
import flipboard.model.FeedItem

/** Starts an item's video: the one place that the app's videos play from. */
object VideoPlayerUtil {
    /**
     * Plays the item's video in the TV player, where the section's other videos are its playlist
     * when the section and item ids are given; with singleTop, a player on top takes the video.
     * Without playInApp, or for an item without a video address, the url (else the item's page)
     * opens on the web.
     */
    @JvmStatic
    fun startVideo(activity: Activity, sectionId: String?, itemId: String?, item: FeedItem, url: String?, navFrom: String, playInApp: Boolean, singleTop: Boolean, startMethod: String?) {
        val videoUrl = item.videoUrl
        if (playInApp && videoUrl != null) {
            TvVideoActivity.start(activity, videoUrl, navFrom, sectionId, itemId, singleTop, startMethod)
        } else {
            ActivityNavigator.openUrl(activity, item.title ?: "", url ?: item.sourceURL, navFrom)
        }
    }
}
