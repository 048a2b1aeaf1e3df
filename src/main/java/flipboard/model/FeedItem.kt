package flipboard.model

/** An item of a section's feed, as the API server sends it. */
class FeedItem {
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

    fun isStoryboard(): Boolean = type == "package"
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
    var remoteid: String? = null
    var title: String? = null
}
