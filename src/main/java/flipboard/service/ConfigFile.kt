package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * A config file of the API server (services.json, config.json), read through its
 * [StaticFileCache]. A newly fetched copy is handed to the subscribers of [updates].
 */
class ConfigFile(staticFileInfo: StaticFileInfo) {
    private val cache = StaticFileCache.getOrCreate(staticFileInfo)
    private val updates = PublishSubject.create<ConfigFile>()
    @Volatile
    private var loaded = false
    @Volatile
    private var bytes: ByteArray? = null

    /** The newest copy, loaded on the first call. */
    fun readBytes(): ByteArray? {
        if (!loaded) {
            refresh().subscribeOn(Schedulers.io()).blockingSubscribe()
        }
        return bytes
    }

    fun updates(): Observable<ConfigFile> = updates

    /** Loads the file through the cache, downloading it when the cache says so. */
    fun refresh(): Observable<ConfigFile> = cache.load().map { result ->
        loaded = true
        when (result) {
            is FileFetched -> {
                bytes = result.data
                updates.onNext(this)
            }
            is FileUnchanged -> bytes = result.data
            is FileUnavailable -> Unit
        }
        this
    }
}
