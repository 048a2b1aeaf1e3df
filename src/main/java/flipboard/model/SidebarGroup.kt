package flipboard.model

/** A group of links that a section's feed shows beside its items, such as its subsections. */
class SidebarGroup {
    var renderHints: List<RenderHint> = emptyList()
    @JvmField
    var items: List<FeedItem>? = null
    /** What the group lists: "magazine" for magazines. */
    var usageType: String? = null

    fun isMagazineUsageType(): Boolean = usageType == "magazine"

    /** How a group is to be shown: "tabs" shows its items as the section's subsection tabs. */
    class RenderHint {
        var type: String? = null
    }
}

/** A page of a section's feed: its items, the key of the next page (none at the end) and the section's layout and sidebar. */
class FeedPage {
    var items: List<FeedItem> = emptyList()
    var pageKey: String? = null
    var layout: String? = null
    var excludedFromFlipOList = false
    var sidebarGroups: List<SidebarGroup>? = null
    var meta: SectionMeta? = null
}
