package flipboard.gui.item

import android.content.Context
import android.text.Html
import android.widget.LinearLayout
import core.app.R
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.util.WebToolbarHelper

/**
 * A web page under a toolbar: an item's page, or a web address or HTML given to it. Once shown, it
 * asks the callback for the toolbar's item actions, or for a web page's menu when it has no item.
 * In reader mode it shows the item's title and description as plain text.
 */
class WebDetailView(context: Context, private val item: FeedItem?, private val callback: WebToolbarHelper.Callback? = null) : LinearLayout(context), DetailView {
    constructor(context: Context, callback: WebToolbarHelper.Callback) : this(context, null, callback)

    val toolbar = FLToolbar(context).apply { id = R.id.toolbar }
    val webView = FLWebView(context)
    var isReaderMode = false
        private set

    init {
        orientation = VERTICAL
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        toolbar.setDetailView(this)
        item?.sourceURL?.let { webView.loadUrl(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (item != null) callback?.onUpdate() else callback?.onSetupMenu()
    }

    override fun getCurrentUrl(): String? = webView.url

    /** Goes back a page in the web view's history; false at its start. */
    fun goBack(): Boolean = webView.canGoBack().also { if (it) webView.goBack() }

    fun loadHtml(html: String?) = webView.loadDataWithBaseURL(null, html.orEmpty(), "text/html", "utf-8", null)

    /** Loads the address, the page laid out for a wide viewport or for the screen's width. */
    fun loadUrl(url: String?, useWideViewport: Boolean) {
        webView.settings.useWideViewPort = useWideViewport
        url?.let { webView.loadUrl(it) }
    }

    override fun toggleReaderMode() {
        val item = item ?: return
        isReaderMode = !isReaderMode
        if (isReaderMode) {
            val html = "<h1>${Html.escapeHtml(item.title.orEmpty())}</h1><p>${Html.escapeHtml(item.description.orEmpty())}</p>"
            webView.loadDataWithBaseURL(item.sourceURL, html, "text/html", "utf-8", null)
        } else {
            item.sourceURL?.let { webView.loadUrl(it) }
        }
    }
}
