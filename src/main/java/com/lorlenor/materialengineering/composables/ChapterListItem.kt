/*
 * Renders a chapter's title as a bold, full-width heading. It has more space above it (16dp) than
 * below it (4dp), so it sits with the rows that follow. The text is white on the dark system theme
 * and black otherwise.
 */
package com.lorlenor.materialengineering.composables

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.Topic

/**
 * Header row of a chapter in the topic lists; it is not clickable.
 */
@Composable
fun ChapterListItem(topic: Topic) {
    // Only topic.title is read; the other fields of Topic do not change what is drawn.
    Text(
        text = topic.title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 4.dp),
        color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
        fontSize = 18.sp,
        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
    )
}
