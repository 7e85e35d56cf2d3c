/*
 * Launches a coroutine in the receiver scope that moves the list to its first item when
 * resetScroll is true.
 */
package com.lorlenor.materialengineering.history.stats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.resetScrollEffect(
    listState: LazyListState,
    resetScroll: MutableState<Boolean>
) = launch {
    // The flag is only read here, never cleared.
    if (resetScroll.value) {
        listState.scrollToItem(0)
    }
}
