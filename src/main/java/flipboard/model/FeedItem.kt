package flipboard.model

import flipboard.service.AdManager

/** What an item of the API server tells of itself. */
interface ItemFromServer {
    fun getCanReply(): Boolean
}

/** An item of a section's feed, as the API server sends it. */
class FeedItem : ItemFromServer {
    var id: String? = null
    var type: String? = null
    var title: String? = null
    var description: String? = null
    var sourceURL: String? = null
    var authorDisplayName: String? = null
    /** The URL of the author's avatar. */
    var authorImage: String? = null
    /** The author's section. */
    var authorSectionLink: FeedSectionLink? = null
    /** The section that a storyboard item (a package of stories) opens. */
    var section: FeedSection? = null
    /** Set on the items of a sidebar group that link to a section. */
    var remoteid: String? = null

    /** Other addresses of the item's page, the first to be opened on the web. */
    var urls: List<String>? = null
    /** The service that the item comes from. */
    private var service: String? = null
    private var canShareLink = true
    private var canReply = false
    private var canLike = false
    private var liked = false
    var canRead = false
    var canUnread = false
    var isRead = false
    /** Whether the user may ask to see less of the item's kind. */
    var canMute = false
    var topicSectionLink: FeedSectionLink? = null
    var comments: List<Comment>? = null

    fun isStoryboard(): Boolean = type == "package"

    fun getService(): String? = service

    fun getCanShareLink(): Boolean = canShareLink

    override fun getCanReply(): Boolean = canReply

    /** An item of the service, or of none, whose link may be shared can be shared to the service. */
    fun canShare(service: ConfigService): Boolean = canShareLink && (this.service ?: service.id) == service.id

    /** The item whose like counts: this one, where it can be liked. */
    fun getItemForFlipboardLike(): FeedItem? = takeIf { canLike }

    fun isLiked(): Boolean = liked

    fun setLiked(liked: Boolean) {
        this.liked = liked
    }

    /** The item that a wrapping item stands for; a plain item stands for itself. */
    val primaryItem: FeedItem
        get() = this

    /** The address of a video item's media. */
    var videoUrl: String? = null
    /** Whether a pre-roll ad may play before the video. */
    var adPreRollOk = false
    var partnerID: String? = null
    /** The video's length in seconds. */
    var duration: Int? = null
    var relatedTopicTags: List<String>? = null
    /** The key of an ad item's VAST document on the ad server's CDN. */
    var vastCDNKey: String? = null

    fun isVideo(): Boolean = type == "video"

    val idString: String
        get() = id ?: ""

    /** The title without markup. */
    val strippedTitle: String?
        get() = title?.replace(Regex("<[^>]*>"), "")?.trim()
    constructor()

    constructor(type: String) {
        this.type = type
    }

    /** The address of the item's magazine pages, for an item that has them. */
    var sourceMagazineURL: String? = null
    /** Whether the item counts against its service's free views. */
    var meteringEnabled = false
    var article: Article? = null
    var image: Image? = null
    /** The items that an item of items, such as related items, holds. */
    var items: List<FeedItem> = emptyList()
    /** The ad that led to the item. */
    @Transient
    var adHolder: AdManager.AdHolder? = null

    fun isPost(): Boolean = type == "post"

    fun isImage(): Boolean = type == "image"

    fun isAlbum(): Boolean = type == "album"

    fun isAMP(): Boolean = type == "amp"

    fun isVideoAd(): Boolean = type == "videoAd"

    /** An ad item that takes a whole page with its own view. */
    fun isMraidFullBleed(): Boolean = type == "mraidFullBleed"
}

/** The article that an item links to. */
class Article {
    @JvmField
    var url: String? = null
}

/** A comment on an item. */
class Comment {
    var authorDisplayName: String? = null
    var text: String? = null
}

/** The section that an item stands for: a storyboard's stories. */
class FeedSection {
    var remoteid: String? = null
    var title: String? = null
    var itemCount = 0
    /** The URL of the section's tile image. */
    var tileImage: String? = null
}

/** A link to a section that an item names, such as its author's. */
class FeedSectionLink {
    @JvmField var remoteid: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    /** The URL of the section's image, such as a person's avatar. */
    @JvmField var image: String? = null
    /** The kind of verified account that a person's section is; none for most. */
    @JvmField var verifiedType: String? = null
    @JvmField var isFollowingAuthor = false
}
