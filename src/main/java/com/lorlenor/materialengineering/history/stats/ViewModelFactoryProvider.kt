package com.lorlenor.materialengineering.history.stats

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Yields the activity's default view-model factory, read from the activity each time it is
 * invoked.
 */
class ViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
