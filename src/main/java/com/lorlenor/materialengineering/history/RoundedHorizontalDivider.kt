/*
 * Draws a full-width horizontal line of the given height and color, with all four corners rounded
 * by the same radius.
 */
package com.lorlenor.materialengineering.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun RoundedHorizontalDivider(
    modifier: Modifier = Modifier,
    color: Color = Color.Gray,
    height: Dp = 1.dp,
    radius: Dp = 0.dp,
    extra1: Dp = 0.dp,
    extra2: Dp = 0.dp,
    extra3: Dp = 0.dp
) {
    // Clipping comes before background so the fill is cut to the rounded shape; a radius of half
    // the height, such as 2.dp on a 4.dp line, gives fully round ends.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(radius, radius, radius, radius))
            .background(color)
    )
}
