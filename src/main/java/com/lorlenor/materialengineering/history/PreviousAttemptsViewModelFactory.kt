/*
 * Builds PreviousAttemptsViewModel for ViewModelProvider, passing the application and a Prefs made
 * from it.
 */
package com.lorlenor.materialengineering.history

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.lorlenor.materialengineering.models.Prefs

class PreviousAttemptsViewModelFactory(private val application: Application) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(PreviousAttemptsViewModel::class.java)) {
            // The unchecked cast holds because the check above confirms that T is a supertype of
            // PreviousAttemptsViewModel.
            PreviousAttemptsViewModel(application, Prefs(application)) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
