package com.lorlenor.materialengineering.models

import androidx.compose.foundation.Image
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
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R

/**
 * Content of the reward button's row: the coin count, a star, and dots while the ad loads.
 */
@Composable
internal fun RowScope.CoinsAwardButtonContent(
    coins: Int,
    loadingAd: Boolean
) {
    Icon(
        painter = painterResource(id = R.drawable.round_play_arrow_24),
        contentDescription = "Quit icon",
        modifier = Modifier
            .size(24.dp)
            .padding(end = 4.dp),
        tint = colorResource(id = R.color.white)
    )
    Text(
        text = "+$coins",
        color = colorResource(id = R.color.white),
        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold)),
    )
    Image(
        painter = painterResource(id = R.drawable.star),
        contentDescription = "Search Icon",
        modifier = Modifier
            .size(20.dp)
            .padding(start = 5.dp)
    )
    // Reads loadingAd inside composition, so this content recomposes when the ad load
    // starts or ends and the dots appear or disappear with it.
    if (loadingAd)
        // The dots are shown after the icon, the coin count and the star, so the button
        // widens while loading instead of replacing its label.
        DotsProgressIndicator(color = colorResource(id = R.color.white), dotRadius = 4f, orbitRadius = 20f)
}
