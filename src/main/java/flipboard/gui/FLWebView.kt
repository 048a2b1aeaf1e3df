package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The app's web view; its listener hears when a scroll goes past the page's edge. */
class FLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    @JvmField
    var overScrollListener: OnOverScrollListener? = null

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        overScrollListener?.onOverScroll(scrollX, scrollY, clampedX, clampedY)
    }

    interface OnOverScrollListener {
        fun onOverScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean)
    }
}
