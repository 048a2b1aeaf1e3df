package flipboard.util

import flipboard.service.FlipboardManager

object AccountUtil {
    /** An anonymous user signs in before acting as someone, such as flipping. */
    fun isLoginRequired(): Boolean = FlipboardManager.instance.user.isAnonymous()
}
