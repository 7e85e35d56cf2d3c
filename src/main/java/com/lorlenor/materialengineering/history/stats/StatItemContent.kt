package com.lorlenor.materialengineering.history.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlenor.materialengineering.models.Stat

// Renders the stat at a given index of a lazy list.
class StatItemContent(private val items: List<Stat>) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // Throws if the index falls outside the items list, so the list given here must match
            // the count given to the lazy list.
            val item = items[index]
            StatListItem(item)
        }
    }
