/*
 * Lays out the label of the review-answers button as row content: the label text with its 15-coin
 * price, a star icon, and, while a coin debit is running, a dots progress indicator. The
 * debitingCoins flag is the same MutableState that updateCoins sets to true at the start and back
 * to false when the write ends, so this row recomposes whenever that changes.
 */
package com.lorlenor.materialengineering.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R

@Composable
internal fun RowScope.ReviewAnswersButtonContent(debitingCoins: MutableState<Boolean>) {
    Text(
        text = stringResource(id = R.string.review_answers_str) + " . 15",
        color = colorResource(id = R.color.white),
        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
        fontFamily = FontFamily(
            Font(R.font.sf_pro_rounded_medium)
        ),
    )
    // The 3dp start padding is applied inside the 16dp size, leaving the star about 13dp wide.
    Image(
        painter = painterResource(id = R.drawable.star),
        contentDescription = "Search Icon",
        modifier = Modifier
            .size(16.dp)
            .padding(start = 3.dp)
    )

    if(debitingCoins.value) DotsProgressIndicator(color = colorResource(id = R.color.white), dotRadius = 4f, orbitRadius = 20f)
}
