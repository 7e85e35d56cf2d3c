package com.lorlenor.materialengineering.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * All app sizes used
 * should be defined here!!
 *
 * */
@Immutable
data class AppSize(
    val large: Dp,
    val medium: Dp,
    val normal: Dp,
    val small: Dp
)
