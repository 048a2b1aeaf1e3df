package flipboard.model

/** The content guide (contentGuide.json): the groups of sections that Explore shows, a tab each. */
class ConfigContentGuide {
    @JvmField
    var sections: List<ContentGuideSection> = emptyList()
}

/** A group of the content guide: its title, its id, and the sections (feeds) that it lists. */
class ContentGuideSection {
    var id: String? = null
    var title: String? = null
    var feeds: List<SectionListItem> = emptyList()
}
