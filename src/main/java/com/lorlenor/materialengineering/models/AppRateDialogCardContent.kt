/*
 * Draws the body of a two-button dialog in Compose: a bold title, a centred message, and a
 * right-aligned row with an outlined negative button and a filled positive button. The caller
 * supplies every string and both click lambdas. The function holds no state and only forwards
 * clicks. Colours and fonts come from app resources, and the title and message switch between
 * white and black to follow the system dark theme.
 */
package com.lorlenor.materialengineering.models

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R

@Composable
internal fun ColumnScope.AppRateDialogContent(
    title: String,
    message: String,
    onNegativeClick: () -> Unit,
    onPositiveClick: () -> Unit,
    negativeButtonText: String,
    positiveButtonText: String
) {
    // Inner padding of 16dp keeps the content off the dialog edges. Children stack from the top
    // and are centred horizontally.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title text is white when the system is in dark theme and black otherwise, and uses the
        // bold rounded font at 22sp with 10dp below it.
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 10.dp),
            color = if (isSystemInDarkTheme()) colorResource(R.color.white) else colorResource(
                R.color.black
            ),
            fontSize = 22.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
        )

        // Centred message with an 18sp line height over 15sp text, and 16dp of space before the
        // buttons.
        Text(
            text = message,
            modifier = Modifier.padding(bottom = 16.dp),
            color = if (isSystemInDarkTheme()) colorResource(R.color.white) else colorResource(
                R.color.black
            ),
            fontSize = 15.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
            textAlign = TextAlign.Center,
            style = TextStyle(lineHeight = 18.sp)
        )

        // Arrangement.End pushes both buttons to the right edge. Because the negative button is
        // declared first, it sits to the left of the positive one.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Its 8dp start padding, like the positive button's, puts a gap before each button.
            // The border and text use the main blue colour on a transparent container.
            OutlinedButton(
                onClick = onNegativeClick,
                modifier = Modifier.padding(start = 8.dp),
                border = BorderStroke(
                    1.dp,
                    colorResource(R.color.main_blue_color)
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = colorResource(R.color.main_blue_color),
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = Color.Gray
                )
            ) {
                // The dimen is read as dp and its bare number is reused as sp, so a 14dp resource
                // gives 14.sp text.
                Text(
                    text = negativeButtonText,
                    color = colorResource(R.color.main_blue_color),
                    fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
            }

            // contentColor equals the container colour here, so the label stays readable only
            // because its Text sets white explicitly.
            Button(
                onClick = onPositiveClick,
                modifier = Modifier.padding(start = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.main_blue_color),
                    contentColor = colorResource(R.color.main_blue_color)
                )
            ) {
                Text(
                    text = positiveButtonText,
                    color = colorResource(R.color.white),
                    fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
            }
        }
    }
}
