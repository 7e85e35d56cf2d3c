package com.lorlenor.materialengineering.history.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlenor.materialengineering.history.AttemptListItem
import com.lorlenor.materialengineering.models.Attempt

@Composable
fun LazyItemScope.AttemptItemContent(
    items: List<Attempt>,
    index: Int
) {
    // The row gets NoOpAction; a tap opens the attempt detail through the row itself.
    AttemptListItem(
        items[index],
        NoOpAction
    )
}
