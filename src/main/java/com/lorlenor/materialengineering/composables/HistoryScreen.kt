/*
 * Shows a horizontal pager of two pages, previous attempts and topic statistics, over a background
 * colour that follows the system dark-mode setting, with dot indicators drawn on top near the
 * bottom edge.
 */
package com.lorlenor.materialengineering.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.history.PreviousAttempts
import com.lorlenor.materialengineering.history.stats.TopicsStats

@Composable
fun HistoryScreen(){
    // The page count of 2 must match the branches of the when below, since any extra page would
    // render empty.
    val pagerState = rememberPagerState{ 2 }
    // This holds a colour resource id, which colorResource turns into a colour in the modifier
    // below.
    val primaryBgColor = if (isSystemInDarkTheme()) { R.color.primary_bg_color_dark } else { R.color.primary_bg_color_light }
    Box(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(id = primaryBgColor))
        .padding(start = 16.dp, end = 16.dp, top = 8.dp)
    ){
        HorizontalPager(
            state = pagerState,)
        { page ->
            // Pager page content: page 0 shows previous attempts, page 1 shows topic stats
            when(page) {
                0 -> PreviousAttempts()
                1 -> TopicsStats()
            }
        }
        // It is drawn after the pager and gets the same pagerState, with zIndex(1f) and a 16 dp
        // upward offset keeping it above the page content.
        DotIndicators(
            pagerState = pagerState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y=(-16).dp)
                .zIndex(1f)
        )
    }
}
