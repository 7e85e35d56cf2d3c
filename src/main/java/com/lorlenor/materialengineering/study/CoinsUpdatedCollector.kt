/*
 * Logs each coin count emitted by a collected flow under the HomeScreen tag.
 */
package com.lorlenor.materialengineering.study

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal object CoinsUpdatedCollector : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        Log.d("HomeScreen", "Coins updated: $value")
    }
}
