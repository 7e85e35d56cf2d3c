/*
 * Draws an endless circular spinner: a light grey ring with a coloured arc of fixed sweep that
 * keeps rotating. An infinite transition drives the arc's start angle, and the Canvas redraws with
 * that angle and a stroke converted from strokeWidth.
 */
package com.lorlenor.materialengineering.composables

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorlenor.materialengineering.R

@Composable
fun ProgressIndicator(
    size: Dp = 32.dp,
    sweepAngle: Float = 90f,
    color: Color = if (isSystemInDarkTheme()) {
        colorResource(id = R.color.app_yellow_color_dark)
    } else colorResource(id = R.color.app_yellow_color_light),
    strokeWidth: Dp = ProgressIndicatorDefaults.CircularStrokeWidth
) {
    val infiniteTransition = rememberInfiniteTransition()
    // The start angle climbs linearly from 0 to 360 every 1100 ms and then restarts. Because 360
    // and 0 are the same position, the restart shows no jump.
    val currentArcStartAngle by infiniteTransition.animateValue(
        initialValue = 0,
        targetValue = 360,
        typeConverter = Int.VectorConverter,
        animationSpec = infiniteRepeatable(tween<Int>(1100, easing = LinearEasing)),
    )

    val density = LocalDensity.current
    // Stroke takes pixels, so the dp width is converted with the current density. For example, 4dp
    // at density 2.75 gives 11px.
    val stroke = with(density){
        Stroke(
            width = strokeWidth.toPx(),
            cap = StrokeCap.Square
        )
    }

    // The stroke is centred on the circle's edge, so padding by half its width keeps it inside
    // size. For example, size 32dp with a 4dp stroke draws a 28dp circle whose stroke just reaches
    // the 32dp bounds.
    Canvas(Modifier.progressSemantics()
        .size(size)
        .padding(strokeWidth /2)
    ) {
        // The grey track is drawn first so the coloured arc paints over it.
        drawCircle(color = Color.LightGray, style = stroke)
        // Offset by -90 so the arc starts at the top of the circle
        drawArc(
            color = color,
            startAngle = currentArcStartAngle.toFloat() - 90,
            sweepAngle = sweepAngle,
            useCenter = false,
            style = stroke
        )
    }
}
