/*
 * Starts the cache load as soon as the loader is built and passes each result to the registered
 * callbacks on the I/O thread; a result without data, or a stream error, reaches each callback as
 * onLoadFailed. Removing the last callback disposes the load.
 */
package flipboard.service

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Loads a static file of the API server through its cache and hands the copy, on a background
 * thread, to the callbacks that are still registered.
 */
class StaticFileLoader(private val staticFileInfo: StaticFileInfo, callback: ServicesCallback) {
    /**
     * Copy-on-write, so removeCallback may run during the loop below, which iterates a snapshot.
     */
    private val callbacks = CopyOnWriteArrayList(listOf(callback))
    private val load: Disposable = StaticFileCache.getOrCreate(staticFileInfo).load().subscribeOn(Schedulers.io()).subscribe({ result ->
        val data = when (result) {
            is FileFetched -> result.data
            is FileUnchanged -> result.data
            is FileUnavailable -> null
        }
        callbacks.forEach { callback ->
            try {
                data?.let { callback.onFileLoaded(staticFileInfo.filename, it, false) } ?: callback.onLoadFailed("No copy of ${staticFileInfo.filename}")
            } catch (e: IOException) {
                // A callback's IOException becomes that callback's own onLoadFailed, and the
                // remaining callbacks still run.
                callback.onLoadFailed(e.toString())
            }
        }
    }, { error -> callbacks.forEach { it.onLoadFailed(error.toString()) } })

    fun removeCallback(callback: ServicesCallback) {
        callbacks.remove(callback)
        if (callbacks.isEmpty()) {
            load.dispose()
        }
    }

    interface ServicesCallback {
        @Throws(IOException::class)
        fun onFileLoaded(uri: String, data: ByteArray, delta: Boolean)

        fun onLoadFailed(message: String)
    }
}
