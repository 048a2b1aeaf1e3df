package flipboard.gui.item

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import core.app.R
import flipboard.model.FeedItem

/** A video item: its title and a play button, which the activity's onDetailImageClicked plays. */
class VideoDetailView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun setItem(item: FeedItem) {
        findViewById<TextView>(R.id.detail_video_title).text = item.title
        findViewById<TextView>(R.id.detail_video_play).tag = item
    }
}
