/*
 * Builds one font family from four rounded font files, each tied to a weight, so a TextStyle's
 * FontWeight picks the file that renders.
 */
package com.lorlenor.materialengineering.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lorlenor.materialengineering.R

val SFProRounded = FontFamily(
    Font(R.font.sf_pro_rounded_heavy, FontWeight.Black),
    Font(R.font.sf_pro_rounded_bold, FontWeight.Bold),
    Font(R.font.sf_pro_rounded_medium, FontWeight.Medium),
    Font(R.font.sf_pro_rounded_regular, FontWeight.Normal),
)
