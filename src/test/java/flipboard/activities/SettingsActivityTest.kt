/*
 * Opens SettingsActivity once the user has a uid. It checks that an edited preference lands in the
 * settings preferences and that the two consent entries act. A US privacy string is seeded into
 * the default preferences first, so clearing consent has something to remove. The consent manager
 * entry is clicked only after ConsentManager reports ready, and its fragment appears
 * asynchronously under the tag consent_manager.
 */
package flipboard.activities

import android.preference.EditTextPreference
import android.preference.PreferenceManager
import flipboard.ApiServerRule
import flipboard.app.ConsentManager
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun settingsWriteTheSettingsFileAndThePrivacyEntriesWork() {
        val defaults = PreferenceManager.getDefaultSharedPreferences(api.app)
        defaults.edit().putString("IABUSPrivacy_String", "1YNN").commit()
        api.await { FlipboardManager.instance.user.hasUid() }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as SettingsActivity.SettingsFragment

        (fragment.findPreference("locale_override") as EditTextPreference).text = "fr_FR"
        // Setting the EditTextPreference's text persists it, and the value is read back from
        // settingsPreferences rather than the default preferences.
        assertEquals("fr_FR", PreferencesHolder.settingsPreferences.getString("locale_override", null))

        api.await { ConsentManager.isConsentReady }
        fragment.findPreference("pref_key_consent_privacy_manager").let { it.onPreferenceClickListener.onPreferenceClick(it) }
        api.await { activity.supportFragmentManager.findFragmentByTag("consent_manager") != null }

        fragment.findPreference("pref_key_clear_consent").let { it.onPreferenceClickListener.onPreferenceClick(it) }
        assertFalse(defaults.contains("IABUSPrivacy_String"))
    }
}
