package com.lorlenor.materialengineering.study

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

private object CoinsUpdatedCollector : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        Log.d("HomeScreen", "Coins updated: $value")
    }
}
