package flipboard.service

/**
 * A request for the user's state, which FlipboardManager runs against the API server: the
 * subclasses say why it is asked for.
 */
open class UserRequest(val user: User)
