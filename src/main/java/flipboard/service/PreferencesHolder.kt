package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/*
 * Centralized place for Shared Preferences:
 *
 * 1. SettingsPreferences are flipboard_settings.xml
 * 2. UserPreferences are user_settings.xml
 * 3. NoBackupPreferences are flipboard_settings_no_backup.xml
 *
 * Each file is opened lazily on first access.
 */
object PreferencesHolder {
val settingsPreferences: SharedPreferences by lazy { FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE) }
/**
 * FlipboardManager.instance needs its appContext before first access. Kotlin lazy is synchronized by
 * default, so each file is opened once.
 */
val userPreferences: SharedPreferences by lazy { FlipboardManager.instance.appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE) }
val noBackupPreferences: SharedPreferences by lazy { FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE) }
}
