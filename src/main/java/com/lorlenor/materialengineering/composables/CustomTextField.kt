/*
 * Wraps Material 3 TextField as a controlled, single-line input. The caller owns value and
 * receives every edit through onValueChange, so the shown text changes only when the caller passes
 * the new value back. All colours are resolved from the system dark-theme flag. The container
 * keeps the same colour whether the field is focused or not.
 */
package com.lorlenor.materialengineering.composables

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R

/**
 * The single-line search field above the topic lists.
 */
@Composable
fun CustomTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once and reused for every colour choice below, so all parts of the field agree on the
    // theme.
    val isSystemInDarkTheme = isSystemInDarkTheme()
    val textColor = colorResource(if (isSystemInDarkTheme) R.color.white else R.color.black)
    // Used for both the focused and the unfocused container, so gaining focus does not change the
    // background.
    val fieldColor =
        colorResource(if (isSystemInDarkTheme) R.color.list_item_color_dark else R.color.list_item_color_light)
    // The placeholder shows only while value is empty. Both indicator colours are transparent,
    // which hides the underline, so the 15dp rounded shape is the only visible edge. singleLine
    // keeps Enter from adding line breaks.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        placeholder = {
            Text(
                text = "Search",
                color = colorResource(if (isSystemInDarkTheme) R.color.gray_color_dark else R.color.gray_color_light),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
            )
        },
        textStyle = TextStyle(
            color = textColor,
            fontSize = 15.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
        ),
        shape = RoundedCornerShape(15.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = fieldColor,
            unfocusedContainerColor = fieldColor,
            cursorColor = colorResource(R.color.main_blue_color),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}
