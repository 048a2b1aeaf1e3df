package flipboard.util

import android.util.Pair
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import lib.toolbox.rx.Result
import okhttp3.Request

/** Downloads files over the app's HTTP client. */
object Downloader {
    /** The file's bytes and content type; an empty result when the server has no such file. */
    @JvmStatic
    fun download(url: String): Observable<Result<Pair<ByteArray, String>>> = Observable.fromCallable {
        FlipboardManager.instance.networkManager.client().newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()?.takeIf { response.isSuccessful }
            Result(body?.let { Pair(it.bytes(), response.header("Content-Type").orEmpty()) })
        }
    }.subscribeOn(Schedulers.io())
}
