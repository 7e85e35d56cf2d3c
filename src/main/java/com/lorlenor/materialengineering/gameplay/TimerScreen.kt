/*
 * Shows a full-screen, centered countdown page: a large intro line, a smaller gray subtitle, and a
 * circular progress timer beneath them. The caller's onTimerEnd callback goes unchanged to
 * CircularProgressTimer, which decides when it fires, and this composable holds no state of its
 * own. Text colors follow the system dark-theme setting on each composition.
 */
package com.lorlenor.materialengineering.gameplay

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorlenor.materialengineering.R

@Composable
fun TimerScreen(onTimerEnd: () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        // dimensionResource yields a Dp, and .value.sp reuses its number as sp, so a 24dp dimen
        // becomes 24.sp and then scales with the user's font size setting.
        Text(text = stringResource(id = R.string.countdown_intro_str),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp),
            color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
            fontSize = dimensionResource(id = R.dimen.big_text_size).value.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
            )
        Text(text = stringResource(id = R.string.quiz_starting),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp),
            color = colorResource(id = if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light),
            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
            )
        // Placed last in the column so the ring sits below both texts.
        CircularProgressTimer(onTimerEnd = onTimerEnd)
    }
}
