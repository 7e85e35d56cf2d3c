package com.lorlenor.materialengineering

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * The quiz result's accuracy ring: a track, an arc that fills to [progress] percent and the
 * percentage in the middle. [size] is the ring's radius, as in CircularStatsProgressIndicator.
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
) {
    var animationPlayed by remember {
        mutableStateOf(false)
    }

    val duration = when {
        progress <= 25 -> 500
        progress in 26..50 -> 1000
        progress in 51..75 -> 1500
        progress in 76..100 -> 2000
        else -> 1000
    }

    val animatedProgress = animateFloatAsState(
        targetValue = if (animationPlayed) progress.toFloat() else 0f,
        animationSpec = tween(durationMillis = duration, easing = LinearEasing),
        label = ""
    )

    val textValue by remember {
        derivedStateOf {
            String.format("%.0f%%", animatedProgress.value)
        }
    }

    LaunchedEffect(key1 = true) {
        animationPlayed = true
    }

    Box(modifier = modifier
        .size(size * 2f)
        .drawBehind {
            drawArc(
                color = backgroundColor,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(0f, 0f),
                size = Size(size.toPx() * 2f, size.toPx() * 2f),
                style = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
            )

            drawArc(
                color = progressColor,
                startAngle = -90f,
                sweepAngle = (animatedProgress.value * 3.6).toFloat(),
                useCenter = false,
                topLeft = Offset(0f, 0f),
                size = Size(size.toPx() * 2f, size.toPx() * 2f),
                style = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
            )
        }, contentAlignment = Alignment.Center
    ) {
        Text(
            text = textValue,
            style = TextStyle(
                color = progressColor,
                fontSize = progressTextFontSize,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
            )
        )
    }
}
