/*
 * Declares fixed, fully opaque color constants, most of them in light and dark pairs that a theme
 * can choose between by mode.
 */
package com.lorlenor.materialengineering.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color(Long) reads 0xAARRGGBB, so the top byte is alpha. 0xFF is opaque, and 0x00 is fully
 * transparent.
 */
val white_all_color = Color(0xFFFFFFFF)
val black_all_color = Color(0xFF000000)
/**
 * These hold the same ARGB values as white_all_color and black_all_color but are separate
 * constants, so changing one set leaves the other unchanged.
 */
val app_white_color = Color(0xFFFFFFFF)
val app_black_color = Color(0xFF000000)
val app_green_color = Color(0xFF02B965)
val app_red_color = Color(0xFFF76767)
val app_yellow_color_light = Color(0xFFFFCE00)
val app_yellow_color_dark = Color(0xFFF5E03A)
val gray_color_dark = Color(0xFF949BA5)
val gray_color_light = Color(0xFF53585F)
val item_selected_color_light = Color(0xFFC9C9C9)
val item_selected_color_dark = Color(0xFF3F577E)
val list_item_color_light = Color(0xFFFFFFFF)
val list_item_color_dark = Color(0xFF35445C)
val main_blue_color = Color(0xFF4E8FEC)
val primary_bg_color_light = Color(0xFFF2F4F8)
val primary_bg_color_dark = Color(0xFF24334B)
