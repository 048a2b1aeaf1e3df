package lib.rating

import android.app.Activity
import flipboard.service.PreferencesHolder

/** Counts the user's views of the app's screens, which tell when to ask for a rating. */
object RateManager {
    @JvmStatic
    fun onScreenViewed(activity: Activity, screen: String) {
        PreferencesHolder.userPreferences.edit().putInt("rate_screen_views_$screen", viewCount(screen) + 1).apply()
    }

    private fun viewCount(screen: String): Int = PreferencesHolder.userPreferences.getInt("rate_screen_views_$screen", 0)
}
