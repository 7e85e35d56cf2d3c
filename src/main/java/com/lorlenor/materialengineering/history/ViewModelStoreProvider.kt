package com.lorlenor.materialengineering.history

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * A class for creating a view model store provider that retrieves the default view model store
 * from a [ComponentActivity].
 *
 * @param activity The [ComponentActivity] from which the default view model store is obtained.
 */
class ViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {

    /**
     * Invokes the retrieval of the default view model store from the [ComponentActivity].
     *
     * @return The default view model store from the [ComponentActivity].
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
