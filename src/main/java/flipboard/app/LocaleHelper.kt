/*
 * Applies a locale stored under "locale_override". It sets the JVM default locale and returns a
 * context whose configuration uses that locale, or returns the context unchanged when nothing is
 * stored.
 */
package flipboard.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import flipboard.service.PreferencesHolder
import java.util.Locale

object LocaleHelper {

    @JvmStatic
    fun applyLocaleOverride(context: Context, sharedPreferences: SharedPreferences): Context {
        return readLocaleOverride(sharedPreferences)?.let { locale ->
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            context.createConfigurationContext(config)
        } ?: context
    }

    /**
     * Returns null when no override is stored, which makes applyLocaleOverride return its input
     * context.
     */
    private fun readLocaleOverride(preferences: SharedPreferences): Locale? {
        return preferences.getString("locale_override", null)?.let {
            val (language, country) = it.split(*charArrayOf())
            Locale(language, country)
        }
    }

    @JvmStatic
    fun getLocaleTag(): String {
        // Returns the stored override string as it is, or otherwise the default locale's toString,
        // such as "en_US".
        return PreferencesHolder.settingsPreferences
                .getString("locale_override", null) ?: Locale.getDefault().toString()
    }

}
