package flipboard.util

import android.content.Context
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder

/**
 * Meters the items of the services that services.json meters: a user without an account on the
 * service reads up to the service's meteringLimit of them, counted on the device.
 */
object MeteringHelper {
    enum class AccessType { NONE, METERED, FULL }

    enum class ExitPath { subscribe, signIn }

    @JvmStatic
    fun getAccessType(context: Context, item: FeedItem?): AccessType {
        val service = item?.getService()
        if (item == null || !item.meteringEnabled || service == null || !FlipboardManager.instance.isMeteredService(service)) return AccessType.FULL
        if (FlipboardManager.instance.user.getAccount(service) != null) return AccessType.FULL
        return if (viewCount(service) < FlipboardManager.instance.getConfigService(service).meteringLimit) AccessType.METERED else AccessType.NONE
    }

    /** Counts a view of a metered item. */
    @JvmStatic
    fun recordItemView(context: Context, item: FeedItem) {
        val service = item.getService()
        if (item.meteringEnabled && service != null && FlipboardManager.instance.isMeteredService(service)) {
            PreferencesHolder.userPreferences.edit().putInt(KEY + service, viewCount(service) + 1).apply()
        }
    }

    private fun viewCount(service: String) = PreferencesHolder.userPreferences.getInt(KEY + service, 0)

    private const val KEY = "metered_views_"
}
