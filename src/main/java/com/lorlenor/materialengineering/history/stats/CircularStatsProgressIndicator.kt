/*
 * Draws a ring-shaped gauge that fills from zero up to a given percentage, showing the rounded
 * number in the middle and an optional signed change below it. On first composition a remembered
 * flag flips to true, which moves the target of two linear float animations from 0 to the
 * percentage. One animation sets the sweep of the arc drawn behind the box and the other sets the
 * text, so ring and number run in step. formattedChange builds the change label, and
 * getAccuracyChangeColor supplies its color resource.
 */
package com.lorlenor.materialengineering.history.stats

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.getAccuracyChangeColor

@Composable
fun CircularStatsProgressIndicator(
    percentage: Int,
    change: Int?,
    radius: Dp,
    fontSize: TextUnit,
    strokeWidth: Dp,
    trackColor: Color,
    progressColor: Color,
    modifier: Modifier = Modifier
) {
    val isSystemInDarkTheme = isSystemInDarkTheme()
    var animationPlayed by remember {
        mutableStateOf(false)
    }

    // Longer arcs get longer animations, so the fill speed stays roughly the same; for example 60
    // falls in 51..75 and takes 1500 ms. Negative values match the first branch (500 ms), and
    // values above 100 get 1000 ms.
    val duration = when {
        percentage <= 25 -> 500
        percentage in 26..50 -> 1000
        percentage in 51..75 -> 1500
        percentage in 76..100 -> 2000
        else -> 1000
    }

    // Kept as a State object, not delegated, so drawBehind reads .value at draw time.
    val animatedPercentage = animateFloatAsState(
        targetValue = if (animationPlayed) percentage.toFloat() else 0f,
        animationSpec = tween(durationMillis = duration, easing = LinearEasing),
        label = ""
    )

    val animatedTextValue by animateFloatAsState(
        targetValue = if (animationPlayed) percentage.toFloat() else 0f,
        animationSpec = tween(durationMillis = duration, easing = LinearEasing),
        label = ""
    )

    // %.0f rounds to a whole number, so a frame value of 42.6 shows as "43%".
    val textValue by remember(animatedTextValue) {
        derivedStateOf {
            String.format("%.0f%%", animatedTextValue)
        }
    }

    // The key never changes, so this runs once when the gauge enters composition. The flag stays
    // true afterward, so a later percentage animates from the current value to the new one rather
    // than restarting from zero.
    LaunchedEffect(key1 = true) {
        animationPlayed = true
    }

    Box(modifier = modifier
        .size(radius * 2f)
        .drawBehind {
            // Draws the full background circle first, so the progress arc is painted over it. The
            // stroke is centered on the box edge, so half its width lies outside the box.
            drawArc(
                color = trackColor,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(0f, 0f),
                size = Size(radius.toPx() * 2f, radius.toPx() * 2f),
                style = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
            )

            // 3.6 degrees per percent maps 100 to a full 360° turn; starting at -90° begins the
            // arc at twelve o'clock, so 25 sweeps to three o'clock.
            val sweepAngle = (animatedPercentage.value * 3.6).toFloat()

            drawArc(
                color = progressColor,
                startAngle = -90f,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset(0f, 0f),
                size = Size(radius.toPx() * 2f, radius.toPx() * 2f),
                style = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
            )

        }, contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = textValue,
                style = TextStyle(
                    color = progressColor,
                    fontSize = fontSize,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
                )
            )

            // A null change shows the percentage alone.
            if (change != null) {
                Text(
                    text = formattedChange(change),
                    style = TextStyle(
                        color = colorResource(id = getAccuracyChangeColor(change, isSystemInDarkTheme)),
                        fontSize = 11.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                    )
                )
            }
        }
    }
}

/**
 * Only positive values get an explicit plus sign: 5 gives "+5%", -3 gives "-3%", and 0 gives "0%".
 */
private fun formattedChange(change: Int): String {
    return when {
        change == 0 -> "0%"
        change > 0 -> "+$change%"
        else -> "$change%"
    }
}
