package core.util

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import core.toolbox.getColorCompat

/** Color filters that tint a drawable. */
object ColorFilters {
    /** Paints the drawable's shape in the color resource. */
    @JvmStatic
    fun fromColorRes(context: Context, colorRes: Int): ColorFilter = PorterDuffColorFilter(context.getColorCompat(colorRes), PorterDuff.Mode.SRC_IN)
}
