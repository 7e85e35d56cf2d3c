package com.lorlenor.materialengineering.models

import androidx.compose.runtime.Composer

/**
 * Wraps every dialog argument so Compose can re-invoke showCustomAlertDialog with the same values;
 * flags and changed are passed through untouched.
 */
class UtilsKtLambda3(private val title: String, private val message: String, private val negativeButtonText: String, private val positiveButtonText: String, private val onNegativeClick: () -> Unit, private val onPositiveClick: () -> Unit, private val onDismiss: () -> Unit, private val flags: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        showCustomAlertDialog(title, message, negativeButtonText, positiveButtonText, onNegativeClick, onPositiveClick, onDismiss, flags, composer, changed)
    }
}
