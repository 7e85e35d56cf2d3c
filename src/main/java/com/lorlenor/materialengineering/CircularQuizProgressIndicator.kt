package com.lorlenor.materialengineering

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.lorlenor.materialengineering.history.stats.CircularStatsProgressIndicator

/**
 * The quiz result's accuracy ring: the stats ring without a change line. [size] is the ring's
 * radius.
 */
@Composable
fun CircularQuizProgressIndicator(
    progress: Int,
    size: Dp,
    progressTextFontSize: TextUnit,
    strokeWidth: Dp,
    backgroundColor: Color,
    progressColor: Color,
    modifier: Modifier = Modifier
) = CircularStatsProgressIndicator(
    percentage = progress,
    change = null,
    radius = size,
    fontSize = progressTextFontSize,
    strokeWidth = strokeWidth,
    trackColor = backgroundColor,
    progressColor = progressColor,
    modifier = modifier
)
