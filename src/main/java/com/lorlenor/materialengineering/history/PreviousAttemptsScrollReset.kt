/*
 * Jumps the list to its first item, without animation, only while the reset flag is true.
 */
package com.lorlenor.materialengineering.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun PreviousAttemptsScrollReset(
    listState: LazyListState,
    resetScroll: MutableState<Boolean>
) {
    if (resetScroll.value) {
        listState.scrollToItem(0)
    }
}
