package com.lorlenor.materialengineering

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * A Dots Progress Indicator Composable that displays dots moving in a circular path.
 *
 * @param modifier The modifier to be applied to the Canvas.
 * @param color The color of the dots.
 * @param dotCount The number of dots to be displayed.
 * @param dotRadius The radius of each dot.
 * @param durationMillis The duration of the animation.
 * @param orbitRadius The radius for orbiting around.
 */
@Composable
fun DotsProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = colorResource(id = R.color.white),
    dotCount: Int = 8, // Number of dots
    dotRadius: Float = 4f, // Radius of each dot
    durationMillis: Int = 1500, // Duration of the animation
    orbitRadius: Float = 20f, // Radius for orbiting around
) {

    val infiniteTransition = rememberInfiniteTransition(label = "Dots Animation")

    // Runs from 0 to 1 once per durationMillis and then restarts at 0. Linear easing keeps the
    // spin speed constant, so the restart shows no jump.
    val animatedRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis, easing = LinearEasing)
        ), label = "Dots Animation"
    )


    // The canvas is fixed at 25dp whatever modifier is passed. With the default orbitRadius of 20
    // pixels plus dotRadius of 4, dots can draw past a small canvas, since drawing is not clipped
    // here.
    Canvas(modifier = modifier.size(25.dp)) {

        val center = Offset(size.width / 2, size.height / 2)

        // Distribute dots evenly around the circle
        val angleStep = (2 * Math.PI) / dotCount

        // A dotCount of zero draws nothing. A negative count also gives an empty range.
        for (i in 0 until dotCount) {
            // The fraction turns into a full turn. For example, at 0.25 with 8 dots, dot 2 sits at
            // 2·π/4 + π/2 = π, left of center.
            val angle = i * angleStep + animatedRotation * 2 * Math.PI

            // Draw the dot in the circular path
            drawCircle(
                color = color,
                radius = dotRadius,
                center = Offset(
                    x = center.x + cos(angle).toFloat() * orbitRadius,
                    y = center.y + sin(angle).toFloat() * orbitRadius
                )
            )
        }
    }
}
