package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/** Items related to the one read, from the API server. */
class Recommendations {
    /**
     * Once the item's page has loaded, asks the API server for the items related to it: one item
     * with a title and the related items.
     */
    fun loadRelated(item: FeedItem, pageLoaded: Observable<*>): Observable<FeedItem> = pageLoaded.take(1)
            .observeOn(Schedulers.io())
            .map {
                val response = FlipboardManager.instance.flapClient.api.relatedItems(item.id.toString()).execute()
                response.body() ?: throw IOException("related items of ${item.id}: HTTP ${response.code()}")
            }
}
