/*
 * Draws the contents of the sort option that orders attempts by score, highest first. It shows a
 * green check icon only while the shared sort state equals "SCORE_UP". The label is centered in
 * the remaining width by two equal-weight spacers. Because the state is read here, a change made
 * by any option recomposes this row.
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

class PreviousAttemptsButtonScoreUp(
    private val currentSortType: MutableState<String>
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The literal must match exactly what the selecting code stores, or the check never
        // appears.
        if (currentSortType.value == "SCORE_UP") {
            Icon(
                painter = painterResource(R.drawable.round_check_circle_24),
                contentDescription = "Details icon",
                tint = colorResource(R.color.app_green_color),
                modifier = Modifier
                    .size(24.dp)
                    .padding(end = 10.dp)
            )
        }
        // The RowScope from the caller is needed for weight; two 1f spacers share the space left
        // after the icon and the text.
        Spacer(modifier = with(rowScope) { Modifier.weight(1f) })
        Text(
            text = stringResource(id = R.string.score_highest_first),
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
            color = colorResource(
                id = if (isSystemInDarkTheme()) {
                    // White on a dark system theme, black otherwise.
                    R.color.white
                } else {
                    R.color.black
                }
            ),
            fontSize = dimensionResource(id = R.dimen.small_text_size).value.sp
        )
        Spacer(modifier = with(rowScope) { Modifier.weight(1f) })
    }
}
