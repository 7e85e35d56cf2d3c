/*
 * Lays out the "time taken, longest first" sort option within a caller's row. A green check shows
 * only when the shared sort key equals "TIME_LONG". Two equal weights then centre the label in
 * whatever width is left.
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
internal fun RowScope.SortOptionTimeLongest(currentSortType: MutableState<String>) {
    // The check depends on an exact match against the shared state. Reading it during composition
    // makes a key change redraw this option.
    if (currentSortType.value == "TIME_LONG") {
        // Padding after size keeps the total at 24dp, so the 10dp end gap shrinks the glyph to
        // roughly 14dp wide.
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
    // Equal 1f weights divide the remaining row width evenly on both sides of the label.
    Spacer(modifier = Modifier.weight(1f))
    // The colour is white or black from the system dark setting. The font size takes the
    // dimension's raw number, so 14dp gives 14sp.
    Text(
        text = stringResource(R.string.time_taken_longest_first),
        color =
            if (isSystemInDarkTheme()) colorResource(id = R.color.white)
            else colorResource(id = R.color.black),
        fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
    )
    Spacer(modifier = Modifier.weight(1f))
}
