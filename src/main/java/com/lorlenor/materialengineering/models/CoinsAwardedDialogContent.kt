/*
 * Draws the body of a dialog that shows a coin count and lets the user close it. One padded column
 * stacks a heading from string resources, the count beside a star image, and a centred button. The
 * button only forwards clicks to the caller's onClaimCoinsClick, so any award or dismissal is left
 * to that lambda. Text colours switch between white and black with the system dark theme.
 */
package com.lorlenor.materialengineering.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R

/**
 * As an extension on ColumnScope it can only be called inside a Column, yet the receiver is not
 * used: the body opens its own nested Column.
 */
@Composable
internal fun ColumnScope.CoinsAwardedDialogContent(coins: Int, onClaimCoinsClick: () -> Unit) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.coins_awarded_str),
            modifier = Modifier.padding(bottom = 10.dp),
            color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
            fontSize = 22.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // coins is shown as a bare number, so 50 becomes "50". The 18 sp line height is below
            // the 20 sp font size, which tightens the line next to the star.
            Text(
                text = coins.toString(),
                modifier = Modifier.padding(bottom = 10.dp),
                color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
                textAlign = TextAlign.Center,
                fontSize = 20.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold)),
                style = TextStyle(lineHeight = 18.sp)
            )
            Image(
                painter = painterResource(R.drawable.star),
                contentDescription = "Search Icon",
                modifier = Modifier.size(24.dp).padding(start = 5.dp)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Two spacers of equal weight 1f split all leftover width between them, which centres
            // the button and leaves the row's Arrangement.Center with no free space to act on.
            Spacer(
                modifier = Modifier.weight(1f)
            )
            // Height is held between 35 and 40 dp. The spacers centre the button together with its
            // 8 dp start padding, so the button itself sits 4 dp right of centre.
            Button(
                onClick = onClaimCoinsClick,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .heightIn(min = 35.dp, max = 40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(
                        id = if (isSystemInDarkTheme()) R.color.main_blue_color else R.color.main_blue_color
                    )
                )
            ) {
                claimCoinsLabel()
            }
            Spacer(
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Label of the claim button.
 */
@Composable
private fun RowScope.claimCoinsLabel() {
    // This Row lays out the single label Text from the start, top-aligned, inside the button's
    // content row, with 4 dp padding on every side of the text.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            stringResource(R.string.got_it),
            Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
        )
    }
}
