/*
 * Checks that each of the three preference holders writes to its own shared-preferences file. The
 * same key is stored with a different value through each holder, and every file is then read back
 * by name.
 */
package flipboard.service

import android.content.Context
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesHolderTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun eachHolderWritesItsOwnFile() {
        // commit() writes synchronously, so the reads below see the stored values.
        PreferencesHolder.settingsPreferences.edit().putString("key", "settings").commit()
        PreferencesHolder.userPreferences.edit().putString("key", "user").commit()
        PreferencesHolder.noBackupPreferences.edit().putString("key", "no backup").commit()

        // Reading through the context by file name, not through the holders, ties each holder to
        // that exact file.
        fun read(file: String) = api.app.getSharedPreferences(file, Context.MODE_PRIVATE).getString("key", null)
        assertEquals("settings", read("flipboard_settings"))
        assertEquals("user", read("user_settings"))
        assertEquals("no backup", read("flipboard_settings_no_backup"))
    }
}
