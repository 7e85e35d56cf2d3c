package com.lorlenor.materialengineering.ui.theme

/** The app's theme choice: follow the device, or always light, or always dark. */
enum class ThemePreference {
    SYSTEM,
    LIGHT,
    DARK
}
