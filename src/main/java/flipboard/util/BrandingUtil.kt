package flipboard.util

import android.content.Context
import core.app.R

object BrandingUtil {
    /** The text of the toolbar's way up to the app's home. */
    fun getUpText(context: Context): CharSequence = context.getString(R.string.app_name)
}
