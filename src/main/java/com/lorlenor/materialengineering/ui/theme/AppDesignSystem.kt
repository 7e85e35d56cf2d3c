/*
 * Declares one static CompositionLocal for each theme part: sizes, colors, shapes and typography.
 * Each holds a placeholder until a provider higher in the tree supplies a real value. Because they
 * are static, a new provided value recomposes the whole subtree below the provider.
 */
package com.lorlenor.materialengineering.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

val LocalAppSizeScheme = staticCompositionLocalOf {
    AppSize(
        Dp.Unspecified,
        Dp.Unspecified,
        Dp.Unspecified,
        Dp.Unspecified
    )
}

/**
 * Any composable outside a provider sees these ten Unspecified colors, which match the ten
 * AppColorScheme fields by position.
 */
val LocalAppColorScheme = staticCompositionLocalOf {
    AppColorScheme(
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified
    )
}

val LocalAppShapeScheme = staticCompositionLocalOf {
    AppShape(
        RectangleShape,
        RectangleShape
    )
}

val LocalAppTypographyScheme = staticCompositionLocalOf {
    AppTypography(
        TextStyle.Default,
        TextStyle.Default,
        TextStyle.Default,
        TextStyle.Default,
        TextStyle.Default,
        TextStyle.Default
    )
}
