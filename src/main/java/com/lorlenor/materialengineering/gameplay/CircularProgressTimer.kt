/*
 * Counts down from three seconds before a quiz begins. A remembered integer state holds the
 * seconds left, and a LaunchedEffect started once lowers it by one every second. Each change
 * recomposes the ring and the number in its centre. When the count reaches zero, the effect calls
 * onTimerEnd.
 */
package com.lorlenor.materialengineering.gameplay

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R
import kotlinx.coroutines.delay

/**
 * The countdown before a quiz: a ring that empties over three seconds with the seconds left in
 * the middle. It calls [onTimerEnd] once, when it reaches zero.
 */
@Composable
fun CircularProgressTimer(onTimerEnd: () -> Unit) {
    val totalSeconds = 3
    // remember keeps the count across recompositions; without it, every recomposition would reset
    // the count to 3.
    var remainingSeconds by remember { mutableIntStateOf(totalSeconds) }

    // A constant key starts the loop once per entry into composition. If the timer leaves
    // composition early, the coroutine is cancelled and onTimerEnd is not called.
    LaunchedEffect(true) {
        // Three passes, 3→2→1→0, take about 3000ms in all; then the loop ends and the callback
        // runs.
        while (remainingSeconds > 0) {
            delay(1000L)
            remainingSeconds -= 1
        }
        onTimerEnd()
    }

    Box(modifier = Modifier.size(100.dp), contentAlignment = Alignment.Center) {
        // Progress is remaining over total: 3/3 = 1.0 is a full ring, then 2/3 ≈ 0.67 and 1/3 ≈
        // 0.33, and 0 is an empty ring. It moves in one-second jumps, not smoothly.
        CircularProgressIndicator(
            progress = { remainingSeconds.toFloat() / totalSeconds },
            modifier = Modifier.fillMaxSize(),
            color = colorResource(id = R.color.main_blue_color),
            strokeWidth = 8.dp,
            trackColor = colorResource(
                id = if (isSystemInDarkTheme()) R.color.linear_progress_track_color_dark else R.color.linear_progress_track_color_light
            ),
            strokeCap = StrokeCap.Round
        )
        // The dimension's dp number is reused as sp, so a 32dp dimension gives 32sp text.
        Text(
            text = "$remainingSeconds",
            color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
            fontSize = dimensionResource(id = R.dimen.largest_text_size).value.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold)),
        )
    }
}
