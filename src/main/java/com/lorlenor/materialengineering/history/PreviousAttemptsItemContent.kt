/*
 * Renders one lazy-list row by casting the item at the index to Attempt and passing it to
 * AttemptListItem with a click handler that does nothing.
 */
package com.lorlenor.materialengineering.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorlenor.materialengineering.models.Attempt

private class PreviousAttemptsItemContent(
    private val items: List<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val attempt = items[index] as Attempt
        AttemptListItem(attempt, PreviousAttemptsNoOp)
    }
}
