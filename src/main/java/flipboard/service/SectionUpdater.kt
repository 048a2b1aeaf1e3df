@file:JvmName("SectionUpdater")

package flipboard.service

import flipboard.util.Log2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.Subject
import java.io.IOException

/**
 * Loads a page of each section's feed from the API server: the first page, or with loadMore the
 * next one. A limit above 0 asks for that many items a page. Each section tells of the update on its
 * item event bus; once all have ended, the subject gets the sections and completes. Returns false,
 * starting nothing, when no section can be updated: each is updating already, or has no more pages.
 */
fun updateSections(sections: List<Section>, loadMore: Boolean, limit: Int = 0, updateFeedSubject: Subject<List<Section>>? = null): Boolean {
    val updating = sections.filter { !it.isUpdating && !(loadMore && it.reachedEnd()) }
    if (updating.isEmpty()) {
        return false
    }
    Observable.fromIterable(updating)
            .flatMapSingle { section -> fetch(section, loadMore, limit) }
            .toList()
            .subscribe({ updateFeedSubject?.run { onNext(sections); onComplete() } }, { updateFeedSubject?.onError(it) })
    return true
}

fun updateSection(section: Section, loadMore: Boolean): Boolean = updateSections(listOf(section), loadMore)

private fun fetch(section: Section, loadMore: Boolean, limit: Int): Single<Section> {
    section.isUpdating = true
    section.itemEventBus.emit(Section.ItemEvent.UpdateStarted(loadMore))
    val pageKey = if (loadMore) section.pageKey else null
    return Single.fromCallable {
        val response = FlipboardManager.instance.flapClient.api.sectionFeed(section.remoteId, pageKey, limit.takeIf { it > 0 }).execute()
        response.body() ?: throw IOException("${section.remoteId}: HTTP ${response.code()}")
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { page ->
                section.setPageInfo(page)
                section.addItems(FeedResult(page.items, page.pageKey == null), loadMore)
                section.isUpdating = false
                section.itemEventBus.emit(Section.ItemEvent.UpdateFinished(loadMore))
                section
            }
            .onErrorReturn { error ->
                section.isUpdating = false
                Log2.main.warning(error) { "Updating ${section.remoteId} failed" }
                section.itemEventBus.emit(Section.ItemEvent.UpdateFailed(loadMore, error))
                section
            }
}
