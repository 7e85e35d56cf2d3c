/*
 * Provides two composable lambdas for a topic stats sort sheet. The drag handle delegates to the
 * Material 3 default, and the sort button's row content draws an icon and a label. Icon tint and
 * text color are picked from the system dark theme on each composition: white in dark mode, black
 * otherwise.
 */
package com.lorlenor.materialengineering.history.stats

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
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

/**
 * The opt-in covers the whole object because BottomSheetDefaults is experimental in Material 3. In
 * the button content, padding follows size, so the 10 dp end gap sits inside the 24 dp box and the
 * icon draws 14 dp wide. The text size reuses the dimension's dp number as sp.
 */
@OptIn(ExperimentalMaterial3Api::class)
object TopicsStatsSortControls {
    // Drag handle of the bottom sheet.
    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    // Content of the sort button, tinted for the current theme.
    internal val sortButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.filter_icon),
            contentDescription = "Details icon",
            modifier = Modifier
                .size(24.dp)
                .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 0.dp),
            tint = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black)
        )
        Text(
            text = stringResource(id = R.string.sort_str),
            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
            fontFamily = FontFamily(Font(resId = R.font.sf_pro_rounded_regular)),
            color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black)
        )
    }
}
