package com.lorlenor.materialengineering.history

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * A class for creating a default factory provider that retrieves the default view model factory
 * from a [ComponentActivity].
 *
 * @param activity The [ComponentActivity] from which the default view model factory is obtained.
 */
class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {

    /**
     * Invokes the retrieval of the default view model factory from the [ComponentActivity].
     *
     * @return The default view model factory from the [ComponentActivity].
     */
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
