package flipboard.model

/** A section of the user's table of contents. */
class TocSection {
    var remoteid: String = ""
    var title: String? = null
}
