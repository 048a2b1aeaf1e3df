package flipboard.model

/** A link to a section that the app can open. */
class ValidSectionLink(val remoteId: String, val title: String?)

/** The section that an item of a sidebar group links to; null for an item that links to none. */
fun FeedItem.toValidSectionLink(): ValidSectionLink? = remoteid?.let { ValidSectionLink(it, title) }

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? = remoteid?.let { ValidSectionLink(it, title) }
