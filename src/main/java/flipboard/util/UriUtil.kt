package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import core.app.R
import flipboard.model.ConfigService

object UriUtil {
    /** The path of a file Uri, or of a content Uri whose provider tells it; a web Uri as it is; else null. */
    fun resolve(uri: Uri, context: Context): String? = when (uri.scheme) {
        "file" -> uri.path
        "http", "https" -> uri.toString()
        "content" -> context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            cursor.getColumnIndex(MediaStore.MediaColumns.DATA).takeIf { it >= 0 && cursor.moveToFirst() }?.let { cursor.getString(it) }
        }
        else -> null
    }

    /** The like icon of the service: liked or not. */
    fun getLikeIcon(service: ConfigService, liked: Boolean): Int = if (liked) R.drawable.ic_liked else R.drawable.ic_like

    fun getShareIcon(service: ConfigService): Int = R.drawable.ic_share

    fun getCommentIcon(service: ConfigService): Int = R.drawable.ic_comment

    /** Opens the web page in the app's reader, or else in the browser. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String, inApp: Boolean) = if (inApp) {
        ActivityNavigator.openUrl(activity, "", url, "in_app")
    } else {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
