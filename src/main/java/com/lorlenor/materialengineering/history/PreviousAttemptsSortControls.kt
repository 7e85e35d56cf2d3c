/*
 * Both pieces are internal vars rather than fixed functions, so code in the same module can swap
 * either one, and each composition uses whatever value is set at that moment. sortButtonContent is
 * an extension on RowScope, so it must be called inside a Row-based slot, such as a button's
 * content. Its colours follow the system dark-theme setting.
 */
package com.lorlenor.materialengineering.history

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

// Shared composable lambdas for the previous-attempts screen: the bottom sheet drag handle
// and the content of the sort button.
@OptIn(ExperimentalMaterial3Api::class)
object PreviousAttemptsSortControls {
    /**
     * By default this delegates to the standard Material 3 drag handle.
     */
    internal var dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    /**
     * The text size takes the number from a Dp dimension and reuses it as sp, so a 16dp resource
     * becomes 16sp and also scales with the user's font size setting.
     */
    internal var sortButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.filter_icon),
            contentDescription = "Details icon",
            modifier = Modifier
                .size(24.dp)
                .padding(end = 10.dp),
            tint = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black)
        )
        Text(
            text = stringResource(R.string.sort_str),
            color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
        )
    }
}
