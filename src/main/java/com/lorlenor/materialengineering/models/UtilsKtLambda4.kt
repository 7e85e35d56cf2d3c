package com.lorlenor.materialengineering.models

import androidx.compose.runtime.Composer

/**
 * Same captured arguments as UtilsKtLambda3, but routes to restartCustomAlertDialog, so the two
 * wrappers differ only in which function they call.
 */
class UtilsKtLambda4(private val title: String, private val message: String, private val negativeButtonText: String, private val positiveButtonText: String, private val onNegativeClick: () -> Unit, private val onPositiveClick: () -> Unit, private val onDismiss: () -> Unit, private val flags: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        restartCustomAlertDialog(title, message, negativeButtonText, positiveButtonText, onNegativeClick, onPositiveClick, onDismiss, flags, composer, changed)
    }
}
