package com.lorlenor.materialengineering.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * All app colors used
 * should be defined here,
 * do not use hard-coded
 * material colors for UI!!
 *
 * */
@Immutable
data class AppColorScheme(
    val whiteAllColor: Color,
    val blackAllColor: Color,
    val appWhiteColor: Color,
    val appBlackColor: Color,
    val appYellowColor: Color,
    val grayColor: Color,
    val itemSelectedColor: Color,
    val listItemColor: Color,
    val mainBlueColor: Color,
    val primaryBgColor: Color,
)
