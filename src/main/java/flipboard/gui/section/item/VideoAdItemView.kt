/*
 * Fills in a video ad's title and play button, looking both up by id, so the inflated layout must
 * already contain them.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.VideoPlayerUtil

/** A video ad's page in an item's magazine: its title and a play button. */
class VideoAdItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun bindItem(section: Section, item: FeedItem) {
        findViewById<TextView>(R.id.ad_item_title).text = item.title
        findViewById<View>(R.id.video_ad_play).setOnClickListener {
            // The cast requires the view's context to be an Activity; the video starts with the
            // section's id and the nav-from label "ad".
            VideoPlayerUtil.startVideo(context as Activity, section.sectionId, null, item, null, "ad", true, false, null)
        }
    }
}
