package com.lorlenor.materialengineering.history.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlenor.materialengineering.history.AttemptListItem
import com.lorlenor.materialengineering.models.Attempt

class AttemptItemContent(
    private val items: List<Attempt>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Brings the item scope in as receiver so AttemptListItem can use item-scoped modifiers.
        with(scope) {
            // The row gets NoOpAction, so tapping an attempt here has no effect.
            AttemptListItem(
                items[index],
                NoOpAction
            )
        }
    }
}
