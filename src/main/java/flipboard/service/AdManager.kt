package flipboard.service

import android.graphics.Point
import android.view.View
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.Log2
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/**
 * The ads of an item's magazine. Once started it asks the ad server (the API server stand-in here)
 * for the item's ads, hands each ad that has a page to the callback as it comes, to be placed
 * there, and keeps the page carousel ad aside. It counts the pages shown since the last ad and
 * reports an ad that failed to load to the ad server.
 */
class AdManager private constructor(private val sectionId: String, private val sizeProvider: ViewSizeProvider, private val onAdReceived: (AdHolder) -> Any?) {
    private val received = ArrayList<AdHolder>()
    @Volatile
    private var released = false
    private var lastVisiblePage = -1
    var pagesSinceLastAd = 0
        private set
    /** The ad that goes on a page of its own once enough pages were shown. */
    @JvmField
    @Volatile
    var pageCarouselAd: Ad? = null

    /** Asks for the ads of the item, from the page shown; runs on a background thread. */
    fun start(page: Int, pagesSinceLastAd: Int, adsShown: Int, adItem: FeedItem?, extras: Any?) {
        this.pagesSinceLastAd = pagesSinceLastAd
        lastVisiblePage = page
        val size = sizeProvider.getViewSize()
        val ads = try {
            FlipboardManager.instance.flapClient.api.ads(sectionId, adItem?.id, page, size.x, size.y).execute().body()?.ads.orEmpty()
        } catch (e: IOException) {
            log.error(e)
            emptyList()
        }
        for (ad in ads) {
            if (released) return
            if (ad.ad_type == PAGE_CAROUSEL) {
                pageCarouselAd = ad
            } else {
                val holder = AdHolder(ad)
                synchronized(received) { received += holder }
                onAdReceived(holder)
            }
        }
    }

    /** A page is on the screen, with the ad that was placed on it, if any. */
    fun onPageVisible(page: Int, ad: Ad?, adsShown: Int, activity: android.app.Activity, adItem: FeedItem?, extras: Any?, more: Any?) {
        if (ad != null) {
            pagesSinceLastAd = 0
        } else if (page != lastVisiblePage) {
            pagesSinceLastAd++
        }
        lastVisiblePage = page
    }

    /** The next ad to place after the page, taken from those received. */
    fun nextAdForPage(page: Int, adItem: FeedItem?, extras: Any?): AdHolder? = synchronized(received) {
        received.firstOrNull { it.ad.getPage() > page }?.also { received.remove(it) }
    }

    fun onAdLoadFailed(page: Int, reportToServer: Boolean, extras: Any?) {
        log.info("ad for page %d failed to load", page)
        if (reportToServer) Schedulers.io().scheduleDirect {
            runCatching { FlipboardManager.instance.flapClient.api.reportAd("load_failed", page).execute().body()?.close() }
        }
    }

    fun release() {
        released = true
        synchronized(received) { received.clear() }
    }

    /** The size of the view that the ads show in. */
    interface ViewSizeProvider {
        fun getViewSize(): Point
    }

    /** An ad as it is placed: its image to download, or a view of its own that takes the whole page. */
    class AdHolder(@JvmField val ad: Ad) {
        @JvmField
        val asset: Ad.Asset? = ad.asset
        @JvmField
        var fullBleedView: View? = null
    }

    companion object {
        private const val PAGE_CAROUSEL = "page_carousel"
        @JvmField
        val log = Log2.create("ads")

        @JvmStatic
        fun create(sectionId: String, item: FeedItem, sizeProvider: ViewSizeProvider, onAdReceived: (AdHolder) -> Any?) = AdManager(sectionId, sizeProvider, onAdReceived)
    }
}
