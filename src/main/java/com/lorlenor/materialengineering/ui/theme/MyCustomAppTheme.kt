package com.lorlenor.materialengineering.ui.theme

import androidx.compose.runtime.Composable

/**
 * The app's theme provider with an explicit dark flag. onThemeToggle is the caller's hook for
 * flipping that flag; the provider itself only applies it.
 */
@Composable
fun MyCustomAppTheme(
    darkTheme: Boolean,
    onThemeToggle: (Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    PowerElectronicsTheme(darkTheme = darkTheme, content = content)
}
