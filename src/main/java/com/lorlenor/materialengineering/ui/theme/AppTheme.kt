/*
 * Supplies the concrete theme values and installs them for a composable subtree.
 * PowerElectronicsTheme picks a color scheme, then provides it through CompositionLocalProvider
 * with the fixed typography, shapes, sizes and a ripple indication. Inside that content, the
 * AppTheme getters read those values back from the nearest provider. Without this wrapper, callers
 * get the Unspecified and Default placeholders.
 */
package com.lorlenor.materialengineering.ui.theme

import android.os.Build
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

/**
 * Arguments are positional, so their order must follow the AppColorScheme fields. In the dark
 * scheme, the appWhiteColor slot gets app_black_color and the appBlackColor slot gets
 * app_white_color, while whiteAllColor and blackAllColor stay fixed.
 */
private val darkColorScheme = AppColorScheme(
    white_all_color,
    black_all_color,
    app_black_color,
    app_white_color,
    app_yellow_color_dark,
    gray_color_dark,
    item_selected_color_dark,
    list_item_color_dark,
    main_blue_color,
    primary_bg_color_dark
)
private val lightColorScheme = AppColorScheme(
    white_all_color,
    black_all_color,
    app_white_color,
    app_black_color,
    app_yellow_color_light,
    gray_color_light,
    item_selected_color_light,
    list_item_color_light,
    main_blue_color,
    primary_bg_color_light
)

/**
 * labelNormal and labelSmall set no weight, and labelLarge asks for SemiBold, which has no file of
 * its own in SFProRounded.
 */
private val typography = AppTypography(
    titleLarge = TextStyle(
        fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = SFProRounded
    ),
    titleNormal = TextStyle(
        fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = SFProRounded
    ),
    body = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = SFProRounded
    ),
    labelLarge = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = SFProRounded
    ),
    labelNormal = TextStyle(
        fontSize = 14.sp, fontFamily = SFProRounded
    ),
    labelSmall = TextStyle(
        fontSize = 12.sp, fontFamily = SFProRounded
    ),
)

/**
 * The Int form of RoundedCornerShape is a percentage, so 50 rounds each corner by half the shorter
 * side and gives buttons a pill shape.
 */
private val shape = AppShape(
    containers = RoundedCornerShape(12.dp), button = RoundedCornerShape(50)
)

private val size = AppSize(
    large = 24.dp, medium = 16.dp, normal = 12.dp, small = 8.dp
)

@Composable
fun PowerElectronicsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // darkTheme alone decides the scheme: true gives darkColorScheme, and false gives
    // lightColorScheme.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) darkColorScheme else lightColorScheme
        }

        else -> if (darkTheme) darkColorScheme else lightColorScheme
    }

    // The ripple is remembered, so one Indication instance is kept across recompositions and
    // handed to LocalIndication below.
    @Suppress("DEPRECATION_ERROR")
    val appRippleEffect: Indication = rememberRipple()

    // Every composable in content reads these values through AppTheme, and any clickable in it
    // without its own indication uses appRippleEffect.
    CompositionLocalProvider(
        LocalAppColorScheme provides colorScheme,
        LocalAppTypographyScheme provides typography,
        LocalAppShapeScheme provides shape,
        LocalAppSizeScheme provides size,
        LocalIndication provides appRippleEffect, // replaces the default ripple effect
        content = content
    )
}
