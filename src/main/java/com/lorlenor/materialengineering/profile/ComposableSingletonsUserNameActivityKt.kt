package com.lorlenor.materialengineering.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holder of the composable lambdas used by the UserNameActivity screen.
 */
object `ComposableSingletons$UserNameActivityKt` {

    /**
     * Label of the new name field.
     */
    internal var `lambda-1`: @Composable () -> Unit = { Text("New name") }
}
