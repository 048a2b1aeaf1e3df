package flipboard.gui.item

import android.content.Context
import android.text.Html
import android.widget.FrameLayout
import flipboard.gui.FLWebView
import flipboard.model.FeedItem

/** An item's web page; in reader mode, the item's title and description as plain text. */
class WebDetailView(context: Context, private val item: FeedItem) : FrameLayout(context), DetailView {
    val webView = FLWebView(context)
    var isReaderMode = false
        private set

    init {
        addView(webView)
        item.sourceURL?.let { webView.loadUrl(it) }
    }

    override fun getCurrentUrl(): String? = webView.url

    override fun toggleReaderMode() {
        isReaderMode = !isReaderMode
        if (isReaderMode) {
            val html = "<h1>${Html.escapeHtml(item.title.orEmpty())}</h1><p>${Html.escapeHtml(item.description.orEmpty())}</p>"
            webView.loadDataWithBaseURL(item.sourceURL, html, "text/html", "utf-8", null)
        } else {
            item.sourceURL?.let { webView.loadUrl(it) }
        }
    }
}
