/*
 * Draws a row of 8dp circular dots, one for each page of a PagerState. The dot whose index equals
 * currentPage is drawn in the main blue and the rest in the theme's grey. pageCount and
 * currentPage are read during composition, so the row redraws as the pager settles on a new page.
 */
package com.lorlenor.materialengineering.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.lorlenor.materialengineering.R

// One dot per pager page; the current page's dot is highlighted.
@Composable
fun DotIndicators(pagerState: PagerState, modifier: Modifier = Modifier) {
    Row(modifier = modifier) {
        // Indexes run from 0 to pageCount - 1, the same range as currentPage. With 3 pages and
        // currentPage 1, the middle dot is blue. Each dot takes 8dp plus 4dp on each side, 16dp
        // per page.
        repeat(pagerState.pageCount) { page ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        colorResource(
                            if (page == pagerState.currentPage) R.color.main_blue_color
                            else if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                        )
                    )
            )
        }
    }
}
