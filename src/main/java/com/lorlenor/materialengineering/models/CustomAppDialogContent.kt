/*
 * Lays out a dialog body as a vertical stack: a bold title, a centered message, then a row of two
 * buttons pushed to the end edge. It holds no state; each click callback goes straight to its
 * button, so closing the dialog or acting on the choice is left to the caller. Title and message
 * pick white or black text from the system dark-theme setting, read on each composition. Because
 * it extends ColumnScope, it can only be called inside a Column's content.
 */
package com.lorlenor.materialengineering.models

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.dimensionResource
import com.lorlenor.materialengineering.R

/**
 * Composable content for a customized app dialog.
 *
 * @param title The title of the dialog.
 * @param message The message content of the dialog.
 * @param onNegativeClick Callback invoked when the negative button is clicked.
 * @param onPositiveClick Callback invoked when the positive button is clicked.
 * @param negativeButtonText Text for the negative button.
 * @param positiveButtonText Text for the positive button.
 */
@Composable
internal fun ColumnScope.CustomAppDialogContent(
    title: String,
    message: String,
    onNegativeClick: () -> Unit,
    onPositiveClick: () -> Unit,
    negativeButtonText: String,
    positiveButtonText: String,
) {
    // Adds 16 dp of padding on every side and centers each child horizontally, so title and
    // message sit in the middle whatever their width.
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title has a 10 dp gap below it and no textAlign, so if it wraps, its lines stay
        // start-aligned within the centered box.
        Text(
            title,
            modifier = Modifier.padding(bottom = 10.dp),
            color = if (isSystemInDarkTheme()) colorResource(id = R.color.white) else colorResource(
                id = R.color.black
            ),
            fontSize = 22.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
        )
        Text(
            text = message,
            modifier = Modifier.padding(bottom = 16.dp),
            color = if (isSystemInDarkTheme()) colorResource(id = R.color.white) else colorResource(
                id = R.color.black
            ),
            fontSize = 15.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
            textAlign = TextAlign.Center,
            style = TextStyle(lineHeight = 18.sp)
        )

        // With fillMaxWidth and Arrangement.End, both buttons pack against the end edge: negative
        // first, then positive.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The 8 dp start padding spaces each button from whatever comes before it in the row.
            Button(
                onClick = onNegativeClick, Modifier.padding(start = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.app_red_color),
                    contentColor = colorResource(
                        id = R.color.app_red_color
                    )
                )
            ) {
                // The label sets its own white color, and its size reuses the numeric value of the
                // normal_text_size dimension as sp, so a 14 dp dimension gives 14 sp text.
                Text(
                    text = negativeButtonText,
                    color = colorResource(id = R.color.white),
                    fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
            }
            // Built like the negative button but with the main blue fill, and placed last so it
            // ends at the row's end edge.
            Button(
                onClick = onPositiveClick, Modifier.padding(start = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.main_blue_color),
                    contentColor = colorResource(
                        id = R.color.main_blue_color
                    )
                )
            ) {
                // Uses the same sizing and font as the negative label, so both buttons show text
                // of equal size.
                Text(
                    text = positiveButtonText,
                    color = colorResource(id = R.color.white),
                    fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
            }
        }
    }
}
