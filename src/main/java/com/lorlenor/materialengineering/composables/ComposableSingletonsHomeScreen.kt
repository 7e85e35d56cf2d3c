package com.lorlenor.materialengineering.composables

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R

/**
 * Shared slot contents for the home screen; each val is created once and reused rather than
 * rebuilt on every recomposition.
 */
internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * Drag handle shown at the top of the bottom sheet.
     */
    @ExperimentalMaterial3Api
    internal val lambda_1: @Composable () -> Unit =
        {
            BottomSheetDefaults.DragHandle()
        }

    /**
     * Two equal-weight spacers split the row's free space evenly, centring the text horizontally;
     * removing either one pushes the text to an edge.
     */
    @ExperimentalMaterial3Api
    internal val lambda_2: @Composable RowScope.() -> Unit =
        {
            Spacer(
                modifier =
                    Modifier.weight(
                        weight = 1f,
                    ),
            )
            Text(
                text = stringResource(R.string.user_happy),
                color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
            )
            Spacer(
                modifier =
                    Modifier.weight(
                        weight = 1f,
                    ),
            )
        }

    /**
     * Same centred layout as lambda_2 but with the unhappy message; text colour follows the system
     * dark theme, white on dark and black on light.
     */
    @ExperimentalMaterial3Api
    internal val lambda_3: @Composable RowScope.() -> Unit =
        {
            Spacer(
                modifier =
                    Modifier.weight(
                        weight = 1f,
                    ),
            )
            Text(
                text = stringResource(R.string.user_unhappy),
                color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
            )
            Spacer(
                modifier =
                    Modifier.weight(
                        weight = 1f,
                    ),
            )
        }
}
