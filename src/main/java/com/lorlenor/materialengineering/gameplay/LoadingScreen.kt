/*
 * Shows a full-screen loading state: one spinner centered both ways, tinted with a yellow color
 * resource chosen by whether the device is in dark theme.
 */
package com.lorlenor.materialengineering.gameplay

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.lorlenor.materialengineering.R

@Composable
fun LoadingScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            color = colorResource(
                if (isSystemInDarkTheme()) {
                    R.color.app_yellow_color_dark
                } else {
                    R.color.app_yellow_color_light
                }
            )
        )
    }
}
