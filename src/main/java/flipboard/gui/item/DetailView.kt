package flipboard.gui.item

/** A view of an item's page that the toolbar acts on. */
interface DetailView {
    fun getCurrentUrl(): String?

    /** Switches between the page and its plain reader text. */
    fun toggleReaderMode()

    /** Whether the user played the item's video. */
    fun wasVideoViewed(): Boolean = false
}
