package com.lorlenor.materialengineering.ui.theme

import androidx.compose.runtime.Composable

/**
 * Each getter reads the nearest provided value, so it only works inside a composition and returns
 * defaults without a provider.
 */
object AppTheme {

    val colorScheme: AppColorScheme
        @Composable
        get() = LocalAppColorScheme.current

    val typography: AppTypography
        @Composable
        get() = LocalAppTypographyScheme.current

    val shape: AppShape
        @Composable
        get() = LocalAppShapeScheme.current

    val size: AppSize
        @Composable
        get() = LocalAppSizeScheme.current
}
