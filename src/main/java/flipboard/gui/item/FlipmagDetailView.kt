package flipboard.gui.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import core.json.JsonSerializer
import flipboard.app.flipping.FlippableItem
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.Log2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import okhttp3.Request
import java.io.IOException

/**
 * An item's magazine: the pages that its magazine address holds (a JSON object whose "pages" are
 * HTML), under the section's breadcrumb, one page on the screen at a time. A flip view flips through
 * them before its next page. Pages such as ads can be inserted among them, also before they load;
 * when they cannot load, the item's web page is the one page.
 */
class FlipmagDetailView(context: Context, private val item: FeedItem, breadcrumb: String?) : LinearLayout(context), FlippableItem {
    private val pageContainer = FrameLayout(context)
    private val pages = ArrayList<View>()
    private val insertsBeforeLoad = ArrayList<Pair<Int, View>>()
    private var loaded = false
    private val pageLoad = BehaviorSubject.create<Int>()
    var currentPage = 0
        private set

    init {
        orientation = VERTICAL
        breadcrumb?.let { addView(TextView(context).apply { text = it }) }
        addView(pageContainer, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        Observable.fromCallable {
            FlipboardManager.instance.networkManager.client().newCall(Request.Builder().url(item.sourceMagazineURL!!).build()).execute().use { response ->
                val body = response.body()?.takeIf { response.isSuccessful } ?: throw IOException("No magazine at ${item.sourceMagazineURL}: HTTP ${response.code()}")
                JsonSerializer.fromJson(body.bytes(), Flipmag::class.java)!!.pages
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ showPages(it) }, {
            Log2.main.warning(it) { "No magazine pages for ${item.id}" }
            showPages(emptyList())
        })
    }

    private fun showPages(html: List<String>) {
        html.forEach { page -> addPage(pages.size, FLWebView(context).apply { loadDataWithBaseURL(item.sourceURL, page, "text/html", "utf-8", null) }) }
        if (pages.isEmpty()) addPage(0, FLWebView(context).apply { item.sourceURL?.let { loadUrl(it) } })
        loaded = true
        insertsBeforeLoad.forEach { (index, view) -> insertPage(index, view) }
        insertsBeforeLoad.clear()
        pageLoad.onNext(pages.size)
    }

    private fun addPage(index: Int, page: View) {
        pages.add(index, page)
        pageContainer.addView(page)
        if (index <= currentPage && pages.size > 1) currentPage++
        onPagesChanged()
    }

    fun getPageCount(): Int = pages.size

    /** Puts the page at the index, the pages from there on one further; the page on the screen stays. */
    fun insertPage(index: Int, page: View) {
        if (loaded) addPage(index.coerceIn(0, pages.size), page) else insertsBeforeLoad += index to page
    }

    /** Shows the current page alone. */
    fun onPagesChanged() = pages.forEachIndexed { i, page -> page.visibility = if (i == currentPage) View.VISIBLE else View.INVISIBLE }

    /** Emits the number of pages once they have loaded. */
    fun getPageLoadObservable(): Observable<Int> = pageLoad

    override fun getView(): View = this

    override fun flipWithin(forward: Boolean): Boolean {
        val target = currentPage + if (forward) 1 else -1
        if (target !in pages.indices) return false
        currentPage = target
        onPagesChanged()
        return true
    }

    private class Flipmag {
        var pages: List<String> = emptyList()
    }
}
