package flipboard.model

/** An ad that the ad server answers: its kind, the bid for it and, for a VAST ad, its item. */
class Ad {
    @JvmField
    var ad_type: String? = null
    var sub_type: String? = null
    /** The bid's CPM. */
    var flcpm: String? = null
    var flint_bidder: String? = null
    var flint_ad_id: String? = null
    @JvmField
    var item: FeedItem? = null

    val isVast: Boolean
        get() = ad_type == "vast"
}

/** The ad server's answer. */
class FlintObject {
    var ads: List<Ad> = emptyList()
}
