package com.lorlenor.materialengineering.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R
import androidx.compose.ui.Modifier

/**
 * Holder of the composable lambdas used by the profile screen.
 */
object `ComposableSingletons$ProfileScreenKt` {

    /**
     * Drag handle of the bottom sheet.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal var `lambda-1`: @Composable () -> Unit = { BottomSheetDefaults.DragHandle() }

    /**
     * Content of the "got it" button.
     */
    internal var `lambda-2`: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The text gets 4.dp on every side, so the button content is 8.dp wider and 8.dp
            // taller than the text alone. Its size is a fixed 16.sp, while the "get coins" text
            // takes its size from the normal_text_size dimension. The FontFamily is built anew on
            // each composition. Arrangement.Start and Alignment.Top are the Row defaults, so the
            // inner Row adds no placement of its own.
            Text(
                stringResource(R.string.got_it),
                Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
            )
        }
    }

    /**
     * Content of the "get coins" button.
     */
    internal var `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.get_coins),
            color = colorResource(R.color.white),
            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
        )
    }
}
