package com.lorlenor.materialengineering.models

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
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
 * Compose content lambda for the reward button's row, written as an explicit Function3 taking the
 * RowScope, the Composer and the changed bitmask.
 */
internal class CoinsAwardDialogButtonContent(
    private val coins: Int,
    private val loadingAdState: MutableState<Boolean>
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer?, changed: Int) {
        // The masked bits equal 16 only when no parameter is marked changed; then, if the composer
        // allows skipping, the body is skipped. Otherwise the composer is non-null, so the !! only
        // runs when the first check fails.
        if ((changed and 81 != 16 || !composer!!.skipping)) {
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
            // Reads loadingAdState inside composition, so this content recomposes when the ad load
            // starts or ends and the dots appear or disappear with it.
            if (loadingAdState.value)
                // The dots are shown after the icon, the coin count and the star, so the button
                // widens while loading instead of replacing its label.
                DotsProgressIndicator(color = colorResource(id = R.color.white), dotSize = 4f, speed = 20f)
        } else
            composer.skipToGroupEnd()
    }
}
