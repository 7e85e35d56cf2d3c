package com.lorlenor.materialengineering.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * One TextStyle per text role, supplied through LocalAppTypographyScheme by PowerElectronicsTheme.
 */
data class AppTypography(
    val titleLarge : TextStyle,
    val titleNormal : TextStyle,
    val body : TextStyle,
    val labelLarge: TextStyle,
    val labelNormal: TextStyle,
    val labelSmall: TextStyle
)
