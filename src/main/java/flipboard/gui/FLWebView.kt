package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The app's web view. */
class FLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
