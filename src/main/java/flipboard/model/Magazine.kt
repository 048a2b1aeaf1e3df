package flipboard.model

/** One of the user's magazines, into which the user flips links. */
class Magazine {
    var remoteid: String = ""
    var title: String? = null
}
