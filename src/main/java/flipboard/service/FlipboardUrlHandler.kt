package flipboard.service

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** Opens the app's links and web links. */
object FlipboardUrlHandler {
    /** Opens a web link in the browser; false for another link, or when nothing opens it. */
    @JvmStatic
    fun handle(context: Context, uri: Uri, navFrom: String?, extras: Bundle?): Boolean {
        if (uri.scheme != "http" && uri.scheme != "https") return false
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).putExtra("flipboard_nav_from", navFrom))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
