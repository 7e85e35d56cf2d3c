/*
 * Holds the two theme shapes, one for containers and one for buttons.
 */
package com.lorlenor.materialengineering.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Shape

@Immutable
data class AppShape(
    val containers: Shape,
    val button: Shape
)
