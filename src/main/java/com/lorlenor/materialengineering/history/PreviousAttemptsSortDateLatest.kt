/*
 * Lays out the "date, latest first" sort option inside a caller's row. It shows a green check only
 * when the shared sort key equals "DATE_UP", then centres the label in the remaining width.
 */
package com.lorlenor.materialengineering.history

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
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
internal fun RowScope.SortOptionDateLatest(currentSortType: MutableState<String>) {
    // This reads the shared state during composition, so changing the key recomposes this option.
    // The match is exact and case-sensitive.
    if (currentSortType.value == "DATE_UP") {
        // Padding comes after size, so the 10dp end gap sits inside the 24dp box. The glyph then
        // draws in about 14 by 24dp.
        Icon(
            painter = painterResource(id = R.drawable.round_check_circle_24),
            contentDescription = "Details icon",
            modifier = Modifier
                .size(24.dp)
                .padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 10.dp,
                    bottom = 0.dp
                ),
            tint = colorResource(id = R.color.app_green_color)
        )
    }
    // The two 1f spacers split the leftover width equally, which keeps the label centred after the
    // icon.
    Spacer(modifier = Modifier.weight(1f))
    // The colour follows the system dark setting, not an app theme. A 14dp dimension resource, for
    // example, becomes 14sp.
    Text(
        text = stringResource(R.string.date_latest_first),
        color =
            if (isSystemInDarkTheme()) colorResource(id = R.color.white)
            else colorResource(id = R.color.black),
        fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
    )
    Spacer(modifier = Modifier.weight(1f))
}
