package flipboard.gui.section.list

import flipboard.model.Magazine

/** A row of a [SectionListView]. */
sealed class SectionListItem {
    abstract val title: String?

    /** A magazine, which a tap opens. */
    class MagazineItem(val magazine: Magazine) : SectionListItem() {
        override val title: String?
            get() = magazine.title
    }
}
