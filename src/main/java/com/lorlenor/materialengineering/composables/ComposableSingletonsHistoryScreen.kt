package com.lorlenor.materialengineering.composables

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import com.lorlenor.materialengineering.history.PreviousAttempts
import com.lorlenor.materialengineering.history.stats.TopicsStats

/**
 * Each lambda is held in a single object field, so the same instance is passed on every
 * recomposition instead of a new one being built each time.
 */
internal object `ComposableSingletons$HistoryScreenKt` {
    // Pager page content: page 0 shows previous attempts, page 1 shows topic stats
    @ExperimentalFoundationApi
    @ExperimentalMaterial3Api
    internal val lambda_1: @Composable PagerScope.(Int) -> Unit =
        { page ->
            when (page) {
                // Any page index other than 0 or 1 falls through the when and renders nothing, so
                // the pager's page count must stay at two.
                0 -> PreviousAttempts()
                1 -> TopicsStats()
            }
        }
}
