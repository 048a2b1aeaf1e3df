/*
 * Keeps one on-disk copy of a static file per filename, language, locale and client version,
 * refreshing it from the server with conditional requests and otherwise falling back to the cached
 * or bundled copy. load() first recomputes the cache key through setUpCacheFile, which deletes an
 * outdated file and its stored validators. When the device is connected and the copy is missing or
 * stale, downloadFile sends the request, writes the body through a temp file, and records ETag,
 * Last-Modified and the key in settings preferences. Results come out as FileFetched,
 * FileUnchanged or FileUnavailable, and every result that carries bytes reads them through
 * loadFile.
 */
package flipboard.service

import common.util.HashUtil
import common.util.ObservableUtil
import flipboard.app.LocaleHelper
import io.reactivex.rxjava3.core.Observable
import okio.sink
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

class StaticFileCache(private val staticFileInfo: StaticFileInfo) {

    /**
     * Preference keys are suffixed with the filename, so several cached files can share settings
     * preferences without overwriting each other's validators.
     */
    private val etagKey: String
    private val lastModifiedKey: String
    private val cacheKeyPrefKey: String

    /**
     * Both are assigned in setUpCacheFile, which runs from init and again on every load, so they
     * are set before any other member reads them.
     */
    private lateinit var cacheKey: String
    private lateinit var cacheFile: File

    /**
     * The preference keys must be assigned before setUpCacheFile runs, because it reads
     * cacheKeyPrefKey, etagKey and lastModifiedKey.
     */
    init {
        etagKey = "ETag-" + staticFileInfo.filename
        lastModifiedKey = "LastModified-" + staticFileInfo.filename
        cacheKeyPrefKey = "CacheKey-" + staticFileInfo.filename
        setUpCacheFile()
    }

    /**
     * Feeds both the cache key and the request, so a change of language yields a different cache
     * file.
     */
    private val language: String
        get() {
            return if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) {
                ContentGuideLocale.language()
            } else {
                Locale.getDefault().language
            }
        }

    private val locale: String
        get() {
            return if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) {
                ContentGuideLocale.locale()
            } else {
                LocaleHelper.getLocaleTag()
            }
        }

    /**
     * For example, a config value of 600 gives 600000 ms; with reduced data use this becomes
     * max(600000, 86400000) = 86400000. A value of zero or less falls back to one hour. The file
     * counts as expired when its modification time is at or before now minus that duration.
     */
    private val isExpired: Boolean
        get() {
            var duration: Long
            if (Config.instance.refetchSectionsAndConfigJSONBackgroundDuration > 0) {
                duration = Config.instance.refetchSectionsAndConfigJSONBackgroundDuration * 1000L
            } else {
                duration = 1 * 60 * 60 * 1000L // 1 hour
            }
            if (FlipboardManager.instance.networkManager.shouldReduceDataUse()) {
                duration = Math.max(duration, 24 * 60 * 60 * 1000L) // 24 hours
            }
            val expirationDate = System.currentTimeMillis() - duration
            return cacheFile.lastModified() <= expirationDate
        }

    /**
     * Reads the cache file if present, otherwise the bundled asset, and yields null when neither
     * exists or reading fails.
     */
    private val loadFile: ByteArray?
        get() {
            try {
                val inputStream = if (cacheFile.exists()) {
                    FileInputStream(cacheFile)
                } else {
                    staticFileInfo.bundledAssetPath?.let {
                        FlipboardManager.instance.assets.open(it)
                    }
                }
                // The buffer is sized from available(), and readFully throws if fewer bytes
                // arrive; use closes the stream in either case.
                return inputStream?.let { stream ->
                    val buffer = ByteArray(stream.available())
                    stream.use {
                        val dataIn = DataInputStream(it)
                        dataIn.readFully(buffer)
                    }
                    buffer
                }
            } catch (e: IOException) {
                LOG.d("[" + staticFileInfo.filename + "] Failed to load " + (if (cacheFile.exists()) "cached" else "bundled") + " file", e)
                return null
            }
        }

    private fun setUpCacheFile() {
        LOG.d("[" + staticFileInfo.filename + "] setting up cache file for lang=" + language + ", locale=" + locale + ", version=" + FlipboardManager.instance.flapClient.version)
        // Any change in filename, language, locale or client version produces a new hash and so a
        // new file name in cacheDir.
        cacheKey = HashUtil.sha1(staticFileInfo.filename + "-" + language + "-" + locale + "-" + FlipboardManager.instance.flapClient.version)
        cacheFile = File(FlipboardManager.instance.cacheDir, cacheKey)

        // If there is a different cache file, it's outdated and should be deleted
        val oldCacheKey = PreferencesHolder.settingsPreferences.getString(cacheKeyPrefKey, null)
        // On first use the stored key is null, so nothing is deleted.
        if (oldCacheKey != null && oldCacheKey != cacheKey) {
            LOG.d("[" + staticFileInfo.filename + "] Old cache file found, deleting...")

            // The validators are dropped along with the file so the next request is not
            // conditional; otherwise a 304 could arrive with nothing left on disk.
            val cacheTags = PreferencesHolder.settingsPreferences
                    .edit()
            cacheTags.remove(etagKey)
            cacheTags.remove(lastModifiedKey)
            cacheTags.remove(cacheKeyPrefKey)
            cacheTags.apply()

            val oldCacheFile = File(FlipboardManager.instance.cacheDir, oldCacheKey)
            oldCacheFile.delete()
        }
    }

    private fun downloadFile(): Observable<SealedBase> {
        // Sent as validators so the server can answer 304 instead of resending the body.
        val etag = PreferencesHolder.settingsPreferences.getString(etagKey, null)
        val lastModified = PreferencesHolder.settingsPreferences.getString(lastModifiedKey, null)
        val staticFile = FlipboardManager.instance.flapClient.api.downloadStaticFile(staticFileInfo.filename, etag, lastModified, language, locale, staticFileInfo.extraParams)
        // Exceptions thrown in this mapping, and failures of the request itself, are turned into
        // results by the onErrorReturn below.
        return ObservableUtil.wrap(staticFile).map { response ->
            if (!response.headers().names().contains("X-Flipboard-Server") && !response.headers().names().contains("x-amz-meta-flipboard")) {
                // A response without Flipboard headers came from something else on the network, such as a login page
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }

            response.body()?.use { body ->
                val responseCode = response.code()
                when (responseCode) {
                    200 -> {
                        // The body is written to a temp file and then renamed, so a failed write
                        // never replaces the existing cache file; the old file is deleted first so
                        // the rename has a free target.
                        val tempFile = File(cacheFile.toString() + ".temp")
                        val tempSink = tempFile.sink()
                        tempSink.use {
                            body.source().readAll(it)
                        }
                        if (cacheFile.exists()) {
                            cacheFile.delete()
                        }
                        if (tempFile.renameTo(cacheFile)) {
                            val cacheTags = PreferencesHolder.settingsPreferences
                                    .edit()
                            // A missing header removes the stored value, so a stale validator from
                            // an earlier response is not sent next time.
                            val newETag = response.headers()["Etag"]
                            if (newETag != null) {
                                cacheTags.putString(etagKey, newETag)
                            } else {
                                cacheTags.remove(etagKey)
                            }
                            val newLastModified = response.headers()["Last-Modified"]
                            if (newLastModified != null) {
                                cacheTags.putString(lastModifiedKey, newLastModified)
                            } else {
                                cacheTags.remove(lastModifiedKey)
                            }
                            // The key is stored only after a successful rename, so setUpCacheFile
                            // can later locate and delete this exact file.
                            cacheTags.putString(cacheKeyPrefKey, cacheKey)
                            cacheTags.apply()
                            LOG.d("[" + staticFileInfo.filename + "] File fetched")
                            FileFetched(loadFile)
                        } else {
                            throw IOException("Couldn't rename " + tempFile + " to " + cacheFile)
                        }
                    }
                    304 -> {
                        LOG.d("[" + staticFileInfo.filename + "] File fetched, but not modified")
                        // Touching the modification time restarts the expiry window, so loads
                        // within that window do not request the file again.
                        cacheFile.setLastModified(System.currentTimeMillis())
                        FileUnchanged(loadFile, false)
                    }
                    // The X-Flipboard-Reason header supplies the message when it is present; the
                    // thrown IOException goes to the fallback in onErrorReturn.
                    418 -> { // Service down for maintenance.
                        val reason = response.headers()["X-Flipboard-Reason"]
                        val message = if (reason.isNullOrBlank()) "Service down for maintenance" else reason
                        throw IOException(message)
                    }
                    else -> throw IOException("Unexpected HTTP response")
                }
            }
        }.onErrorReturn { e ->
            if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
                // This branch applies only when there is neither a cache file nor a bundled asset
                // to fall back on.
                if (e != null) {
                    LOG.d("[" + staticFileInfo.filename + "] Failed to fetch file, with no other copies available :(", e)
                } else {
                    LOG.d("[" + staticFileInfo.filename + "] Failed to fetch file, with no other copies available :(")
                }
                FileUnavailable()
            } else {
                if (e != null) {
                    LOG.d("[" + staticFileInfo.filename + "] Failed to fetch file, using " + (if (!cacheFile.exists()) "bundled" else "old cached") + " copy", e)
                } else {
                    LOG.d("[" + staticFileInfo.filename + "] Failed to fetch file, using " + (if (!cacheFile.exists()) "bundled" else "old cached") + " copy")
                }
                // Fallbacks pass true here, as load() does for local copies; only the 304 branch
                // passes false.
                FileUnchanged(loadFile, true)
            }
        }
    }

    /**
     * The key is recomputed on every call because the language, locale or client version may have
     * changed since construction.
     */
    fun load(): Observable<out SealedBase> {
        // The state of the cache file may have changed since this StaticFileCache object was created.
        setUpCacheFile()

        // When offline, or when the cached copy is still fresh, no request is made.
        if (FlipboardManager.instance.networkManager.isConnected()) {
            // If the network is available and the file doesn't exist or is expired, try to fetch a new version.
            if (!cacheFile.exists() || isExpired) {
                return downloadFile()
            }
        }

        return if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
            // No cached copy and no bundled copy.
            LOG.d("[" + staticFileInfo.filename + "] No network and no copies available :(")
            Observable.just(FileUnavailable())
        } else {
            // Use the file we've got.
            if (LOG.isLoggable()) {
                // Connectivity is checked again here only to fill in the log line.
                val isNetworkAvailable = FlipboardManager.instance.networkManager.isConnected()
                LOG.d("[" + staticFileInfo.filename + "] Using " + (if (cacheFile.exists()) "cached" else "bundled") + " copy " +
                                "(network available = " + isNetworkAvailable +
                                ", cache file exists = " + cacheFile.exists() + ", " +
                                "cache file expired = " + isExpired +
                                ", bundled file exists = " + (staticFileInfo.bundledAssetPath != null) + ")")
            }
            // Offline with an expired file still returns that file rather than nothing.
            Observable.just(FileUnchanged(loadFile, true))
        }
    }

    companion object {
        /**
         * Gives outside code access to the private LOG.
         */
        val logger: flipboard.util.Log2
            get() = LOG

        private val LOG = flipboard.util.Log2.getLog("static", false)
        /**
         * Holds one instance per StaticFileInfo; getOrPut constructs one only on the first request
         * for that key, and the constructor runs setUpCacheFile.
         */
        private val instances = LinkedHashMap<StaticFileInfo, StaticFileCache>()

        fun getOrCreate(staticFileInfo: StaticFileInfo): StaticFileCache {
            return instances.getOrPut(staticFileInfo) { StaticFileCache(staticFileInfo) }
        }
    }

}
