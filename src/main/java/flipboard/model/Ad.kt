package flipboard.model

/**
 * An ad that the ad server answers: its kind, the bid for it, the page of an item's magazine that it
 * goes on, and what it shows (an item, such as a VAST or video ad, or an image).
 */
class Ad {
    @JvmField
    var ad_id = 0
    @JvmField
    var ad_type: String? = null
    var sub_type: String? = null
    /** The bid's CPM. */
    var flcpm: String? = null
    var flint_bidder: String? = null
    var flint_ad_id: String? = null
    private var page = 0
    /** The pages to show after the last ad before this one shows. */
    @JvmField
    var min_pages_before_shown = 0
    @JvmField
    var item: FeedItem? = null
    /** The image that the ad shows, to download before the ad is placed. */
    @JvmField
    var asset: Asset? = null

    val isVast: Boolean
        get() = ad_type == "vast"

    fun getPage(): Int = page

    class Asset {
        @JvmField
        var url: String? = null
    }
}

/** The ad server's answer. */
class FlintObject {
    var ads: List<Ad> = emptyList()
}
