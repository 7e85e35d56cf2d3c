/*
 * Lays out the "time taken, shortest first" sort option in a caller's row. A green check is drawn
 * only when the shared sort key equals "TIME_SHORT". The label follows, centred in the leftover
 * width by two equal weights.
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
internal fun RowScope.SortOptionTimeShortest(currentSortType: MutableState<String>) {
    // The comparison is an exact string match on shared state read during composition. Other keys,
    // such as "TIME_LONG", leave the check out.
    if (currentSortType.value == "TIME_SHORT") {
        // Because size precedes padding, the 10dp end gap lies within the 24dp box and narrows the
        // drawn glyph.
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
    // This spacer and the final one share the spare width equally. They rely on the RowScope
    // receiver for weight.
    Spacer(modifier = Modifier.weight(1f))
    // The colour tracks the system theme, not an app setting. The dimension's number is reused as
    // sp, so 12dp becomes 12sp.
    Text(
        text = stringResource(R.string.time_taken_shortest_first),
        color =
            if (isSystemInDarkTheme()) colorResource(id = R.color.white)
            else colorResource(id = R.color.black),
        fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
    )
    Spacer(modifier = Modifier.weight(1f))
}
