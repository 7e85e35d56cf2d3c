/*
 * Supplies the row content of a "go again" button as a composable lambda, which a button runs in
 * its RowScope to draw an icon and a label side by side. Both take the same main blue color
 * resource, so the icon and text always match.
 */
package com.lorlenor.materialengineering.history.stats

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

// Content of the "go again" outlined button on the stat detail screen.
object StatDetailGoAgainButton {
    /**
     * Padding comes after size, so the 4 dp end gap lies inside the 24 dp box and the icon itself
     * draws 20 dp wide. The text size reuses the dimension's dp number as sp, so a 16 dp resource
     * gives 16 sp text.
     */
    internal val content: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.round_autorenew_24),
            contentDescription = "Prev icon",
            modifier = Modifier
                .size(24.dp)
                .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
            tint = colorResource(id = R.color.main_blue_color)
        )
        Text(
            text = stringResource(id = R.string.go_again),
            color = colorResource(id = R.color.main_blue_color),
            fontFamily = FontFamily(Font(resId = R.font.sf_pro_rounded_regular)),
            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp
        )
    }
}
