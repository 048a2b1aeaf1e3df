package flipboard.model

/** A row of a drawer list: a header, a service, or a section or folder of a service. */
interface ContentDrawerListItem

/** A row with an icon (drawn round with clipRound) and a line under its title. */
open class ContentDrawerListItemBase : ContentDrawerListItem {
    @JvmField
    var icon: String? = null
    @JvmField
    var clipRound = false
    @JvmField
    var description: String? = null
}

/** A header over the rows that follow it. */
class ContentDrawerListItemHeader(@JvmField val title: String, @JvmField val subtitle: String?) : ContentDrawerListItem

/** A section or a folder of sections of a service, as its section list gives it. */
class SectionListItem : ContentDrawerListItemBase() {
    /** "feed" for a section, "folder" for a folder. */
    @JvmField
    var type: String = ""
    /** The page that lists a folder's sections; without it, a folder holds its children. */
    @JvmField
    var pageKey: String? = null
    var remoteid: String? = null
    var service: String? = null
    var title: String? = null
    private var children: List<SectionListItem>? = null

    fun getChildren(): List<ContentDrawerListItem> = children ?: emptyList()
}

/** A page of a service's section list. */
class SectionListResult {
    private var items: List<SectionListItem>? = null
    /** The next page's key, or none at the end. */
    @JvmField
    var pageKey: String? = null

    fun getItems(): List<ContentDrawerListItem>? = items
}

/** A page of a service on the web that the user may open. */
class WebLink {
    var title: String = ""
    var url: String = ""
}
