package com.lorlenor.materialengineering.ui.theme

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

/**
 * Keeps the theme choice in SharedPreferences and applies it as the app's own night mode, so every
 * screen's isSystemInDarkTheme() follows it.
 */
class ThemeManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

    fun getThemePreference(): ThemePreference =
        ThemePreference.valueOf(prefs.getString("theme_preference", null) ?: ThemePreference.SYSTEM.name)

    fun saveThemePreference(preference: ThemePreference) {
        prefs.edit().putString("theme_preference", preference.name).apply()
    }

    /**
     * Per-app night mode (API 31+): the system keeps it and gives the app's activities a light or
     * dark configuration; MODE_NIGHT_AUTO follows the device again.
     */
    fun applyTheme(preference: ThemePreference) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setApplicationNightMode(
                when (preference) {
                    ThemePreference.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
                    ThemePreference.LIGHT -> UiModeManager.MODE_NIGHT_NO
                    ThemePreference.DARK -> UiModeManager.MODE_NIGHT_YES
                }
            )
        }
    }

    fun isDarkMode(): Boolean = when (getThemePreference()) {
        ThemePreference.SYSTEM -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
}
