package flipboard.util

/** What happens to the user's TV subscription. */
sealed class TvEvent

/** The subscription changed: the thanks account was read anew. */
class TvStateChanged : TvEvent()

/** The user signed in to subscribe. */
class TvSubscribed : TvEvent()
