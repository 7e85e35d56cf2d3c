/*
 * Draws the "excellent" option of the topics sort list within a caller's Row. A green check icon
 * marks it while the shared sort code is 1, and a label sits centered between two weighted
 * spacers. currentSortType is only read here, so the caller that owns the state decides which
 * option is active. Reading its value in composition ties this row's redraw to every change of the
 * code.
 */
package com.lorlenor.materialengineering.history.stats

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

@Composable
internal fun RowScope.TopicsSortExcellentContent(currentSortType: MutableState<Int>) {
        // Code 1 marks this option. Codes 0, 2, 3 and 4 tick the sibling rows instead.
        if (currentSortType.value == 1) {
            Icon(painter = painterResource(id = R.drawable.round_check_circle_24),
                contentDescription = "Details icon",
                modifier = Modifier
                    .size(24.dp)
                    .padding(end = 10.dp),
                tint = colorResource(id = R.color.app_green_color))
        }
        Spacer(modifier = Modifier.weight(1f))
        // The dimension's number is reused as sp: a 14dp resource gives 14.sp, so the label also
        // scales with the user's font size setting.
        Text(stringResource(id = R.string.stats_excellent),
            color = if (isSystemInDarkTheme()) colorResource(id = R.color.white)
            else colorResource(id = R.color.black),
            fontSize = dimensionResource(id = R.dimen.small_text_size).value.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)))
        Spacer(modifier = Modifier.weight(1f))
}
