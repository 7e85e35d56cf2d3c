package com.lorlenor.materialengineering.history.stats

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a suspend block that reads shouldLoadMore only when run, calling onBottomReached if it is
 * true.
 */
internal fun loadMoreIfNeeded(
    shouldLoadMore: State<Boolean>,
    onBottomReached: () -> Unit
): suspend CoroutineScope.() -> Unit = {
    if (shouldLoadMore.value) onBottomReached()
}
