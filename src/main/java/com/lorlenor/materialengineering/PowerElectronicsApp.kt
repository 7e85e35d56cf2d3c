/*
 * Holds an app-wide error-dialog flag as Compose state, reset to false at startup; composables
 * reading it recompose when it changes.
 */
package com.lorlenor.materialengineering

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class PowerElectronicsApp : Application() {
    val isErrorDialogState: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate() {
        super.onCreate()
        isErrorDialogState.value = false
    }
}
