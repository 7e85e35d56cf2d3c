package com.lorlenor.materialengineering.gameplay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R

/**
 * Row content for the quiz screen's quit, previous and next buttons, held as fixed values so each
 * is built once. Font size takes the dimen's raw number as sp, so 16dp in resources becomes 16sp
 * and follows the user's font scale.
 */
internal object ComposableSingletonsMainQuizScreenKt {

    // Lambda Functions
    val lambda1: @Composable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier
                .size(24.dp)
                .padding(end = 4.dp),
            painter = painterResource(id = R.drawable.round_close_24),
            contentDescription = "Quit icon",
            tint = colorResource(id = R.color.app_red_color)
        )
        Text(
            text = stringResource(id = R.string.quit_str),
            color = colorResource(id = R.color.app_red_color),
            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
            fontFamily = FontFamily(
                Font(R.font.sf_pro_rounded_regular)
            )
        )
    }

    /**
     * Padding is applied after size, so it sits inside the 24dp box: the chevron draws in 20dp
     * with a 4dp gap before the label. Blue tint and text mark this as the back action, against
     * the red quit.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier
                .size(24.dp)
                .padding(end = 4.dp),
            painter = painterResource(id = R.drawable.round_chevron_left_24),
            contentDescription = "Prev icon",
            tint = colorResource(id = R.color.main_blue_color)
        )
        Text(
            text = stringResource(id = R.string.prev_str),
            color = colorResource(id = R.color.main_blue_color),
            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
            fontFamily = FontFamily(
                Font(R.font.sf_pro_rounded_regular)
            )
        )
    }

    /**
     * Text comes before the icon here, so the chevron trails the label. The icon's end padding
     * then falls at the row's outer edge, not between label and icon.
     */
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.next_str),
            color = colorResource(id = R.color.main_blue_color),
            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
            fontFamily = FontFamily(
                Font(R.font.sf_pro_rounded_regular)
            )
        )
        Icon(
            modifier = Modifier
                .size(24.dp)
                .padding(end = 4.dp),
            painter = painterResource(id = R.drawable.round_chevron_right_24),
            contentDescription = "Next icon",
            tint = colorResource(id = R.color.main_blue_color)
        )
    }

}
