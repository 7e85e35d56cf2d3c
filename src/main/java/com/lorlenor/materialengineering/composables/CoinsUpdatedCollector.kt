/*
 * Logs every coin count emitted into it under the HomeScreen tag and does nothing else with the
 * value.
 */
package com.lorlenor.materialengineering.composables

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

object CoinsUpdatedCollector: FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        Log.d("HomeScreen", "Coins updated: $value")
    }
}
