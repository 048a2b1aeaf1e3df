package flipboard.gui

import android.content.Context
import core.app.R
import flipboard.model.ConfigService

object SocialFormatter {
    /** What liking is called on the service. */
    @JvmStatic
    fun getLikeTitle(context: Context, service: ConfigService): String = context.getString(R.string.like_button)
}
