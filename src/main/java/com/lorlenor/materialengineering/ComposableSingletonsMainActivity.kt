package com.lorlenor.materialengineering

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds each label as one shared composable lambda, so every recomposition reuses the same
 * instance instead of allocating a new one.
 */
object `ComposableSingletons$MainActivityKt` {

    // "Try again" button label
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.try_again_str),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            color = colorResource(R.color.white_all_color),
            fontSize = 16.sp,
            fontFamily = FontFamily(
                Font(R.font.sf_pro_rounded_regular)
            ),
        )
    }

    // "Close" button label
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.close_str),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            color = colorResource(R.color.main_blue_color),
            fontSize = 16.sp,
            fontFamily = FontFamily(
                Font(R.font.sf_pro_rounded_regular)
            ),
        )
    }

    /**
     * Unlike the button labels, this text sets no color, size or padding, so those come from the
     * surrounding theme and caller.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        Text(
            text = stringResource(
                R.string.Something_went_wrong_str
            ),
            fontFamily = FontFamily(
                Font(R.font.sf_pro_rounded_regular)
            ),
        )
    }

    /**
     * Uses the medium font weight where the other labels use regular, so this message stands out
     * from the generic error text.
     */
    internal val `lambda-4`: @Composable () -> Unit = {
        Text(
            text = stringResource(
                R.string.anonymous_signin_err
            ),
            fontFamily = FontFamily(
                Font(R.font.sf_pro_rounded_medium)
            ),
        )
    }
}
