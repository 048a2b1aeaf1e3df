/*
 * Checks whether the Messenger package is installed, and shares an item by sending its source URL
 * to that package as plain text. Callers check isMessengerAvailable first, because starting an
 * intent that no installed app can take throws.
 */
package flipboard.service

import android.content.Intent
import android.content.pm.PackageManager
import flipboard.model.FeedItem

/** Shares items through Facebook's Messenger app where the device has it. */
object FacebookMessengerProxy {
    private const val PACKAGE = "com.facebook.orca"

    val isMessengerAvailable: Boolean
        get() = try {
            FlipboardManager.instance.appContext.packageManager.getPackageInfo(PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun share(section: Section, item: FeedItem) {
        // The subject falls back to the section's title when the item has none; NEW_TASK is needed
        // because the intent is started from the application context, not an activity.
        FlipboardManager.instance.appContext.startActivity(Intent(Intent.ACTION_SEND).setPackage(PACKAGE).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL).putExtra(Intent.EXTRA_SUBJECT, item.title ?: section.title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
