/*
 * Saves an image item's bytes as a file in the app's external pictures folder. The bytes come from
 * a local path, or are downloaded over the app's HTTP client on an IO thread. A toast on the main
 * thread then reports success or failure.
 */
package flipboard.util

import android.app.Activity
import android.os.Environment
import core.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Request
import java.io.File
import java.io.IOException

object ImageSaver {
    /** Writes the item's image, from the web or a file, into the app's pictures and tells the user how it went. */
    @JvmStatic
    fun saveImage(activity: Activity, item: FeedItem, section: Section) {
        // An item with no address is skipped, and no toast is shown.
        val url = item.sourceURL ?: return
        Single.fromCallable {
            val bytes = if (!url.startsWith("http")) File(url).readBytes() else {
                FlipboardManager.instance.networkManager.client().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body()?.takeIf { response.isSuccessful }?.bytes() ?: throw IOException("No image at $url: HTTP ${response.code()}")
                }
            }
            // The file is named after the address's last segment, such as cat.jpg from
            // .../photos/cat.jpg, or image when the address ends in a slash; a file of that name
            // is overwritten.
            File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), url.substringAfterLast('/').ifEmpty { "image" }).writeBytes(bytes)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ShareHelper.toast(activity, R.string.image_saved) }, { ShareHelper.toast(activity, R.string.action_failed) })
    }
}
