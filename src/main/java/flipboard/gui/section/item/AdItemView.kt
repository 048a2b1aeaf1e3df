package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.ActivityNavigator
import flipboard.util.ImageLoader

/** An ad's page in an item's magazine: its image and title; a tap opens the ad's web page. */
class AdItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /** The item whose magazine shows the ad. */
    var item: FeedItem? = null
        private set

    fun bindAd(section: Section?, holder: AdManager.AdHolder) {
        ImageLoader.with(context).load(holder.asset?.url).into(findViewById<ImageView>(R.id.ad_item_image))
        holder.ad.item?.sourceURL?.let { url -> setOnClickListener { ActivityNavigator.openUrl(context, "", url, "ad") } }
    }

    /** Shows the title of the ad's item, such as a video's. */
    fun setVideoInfo(ad: Ad) {
        ad.item?.title?.let { findViewById<TextView>(R.id.ad_item_title).text = it }
    }

    fun bindItem(section: Section?, item: FeedItem?) {
        this.item = item
    }
}
