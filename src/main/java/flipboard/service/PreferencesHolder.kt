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
val SettingsPreferences: SharedPreferences by lazy { AppManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE) }
/**
 * AppManager.instance needs its appContext before first access. Kotlin lazy is synchronized by
 * default, so each file is opened once.
 */
val UserPreferences: SharedPreferences by lazy { AppManager.instance.appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE) }
val NoBackupPreferences: SharedPreferences by lazy { AppManager.instance.appContext.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE) }
