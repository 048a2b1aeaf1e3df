package flipboard.flip

import android.view.View

object ViewHelper {
    /** Marks a page's view as the one the user has in front of them, or not, for page tracking. */
    @JvmStatic
    fun setPageActive(view: View, active: Boolean) {
        view.isActivated = active
    }
}
