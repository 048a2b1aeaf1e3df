package app.util

import android.graphics.drawable.Drawable

object DrawableUtil {
    /** Tints the drawable itself, so mutate a shared one first; returns it. */
    fun tint(drawable: Drawable, color: Int): Drawable = drawable.apply { setTint(color) }
}
