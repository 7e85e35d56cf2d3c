package com.lorlenor.materialengineering.history

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A class for creating a default view model creation extras provider that retrieves creation extras
 * from a custom provider or falls back to the default creation extras of a [ComponentActivity].
 *
 * @param extrasProducer An optional provider for creating view model creation extras.
 * @param activity The [ComponentActivity] from which the default view model creation extras are obtained.
 */
class DefaultViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    /**
     * Invokes the retrieval of view model creation extras. If a custom extras producer is provided,
     * it is used; otherwise, the default creation extras of the [ComponentActivity] are obtained.
     *
     * @return The view model creation extras obtained from the provider or [ComponentActivity].
     */
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
