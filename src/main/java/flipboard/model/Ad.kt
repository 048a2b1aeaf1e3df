package flipboard.model

/** An ad of the ad server: the page of an item's magazine that it goes on, and what it shows. */
class Ad {
    @JvmField
    var ad_id = 0
    @JvmField
    var ad_type: String? = null
    private var page = 0
    /** The pages to show after the last ad before this one shows. */
    @JvmField
    var min_pages_before_shown = 0
    /** The item that the ad shows, such as a video ad. */
    @JvmField
    var item: FeedItem? = null
    /** The image that the ad shows, to download before the ad is placed. */
    @JvmField
    var asset: Asset? = null

    fun getPage(): Int = page

    class Asset {
        @JvmField
        var url: String? = null
    }
}

/** The ad server's answer. */
class AdResult {
    var ads: List<Ad> = emptyList()
}
