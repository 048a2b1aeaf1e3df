/*
 * Puts a preference fragment over the whole content on first creation. The fragment builds its
 * screen from the settings XML, keeps its values in the "flipboard_settings" shared preferences,
 * and hands two entries to ConsentManager.
 */
package flipboard.activities

import android.os.Bundle
import core.app.R
import flipboard.app.ConsentManager

/** The settings screen. */
class SettingsActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    /** The settings that the app reads from its settings file, and the privacy choices. */
    class SettingsFragment : LifecyclePreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Must be set before the preferences are added, or they would read and write the
            // default preferences file.
            preferenceManager.sharedPreferencesName = "flipboard_settings"
            addPreferencesFromResource(R.xml.settings)
            val activity = activity as FlipboardActivity
            findPreference("pref_key_consent_privacy_manager").setOnPreferenceClickListener {
                ConsentManager.tryShowConsentPrivacyManager(activity)
                true
            }
            findPreference("pref_key_clear_consent").setOnPreferenceClickListener {
                ConsentManager.clearConsentPrefs(activity)
                true
            }
        }
    }
}
