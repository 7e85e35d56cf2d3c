/*
 * Coin entry for a user whose defaults allow no-argument construction with current dates.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

data class Coins (
    val id: String = "",
    val userId: String = "",
    val type: String = "",
    val value: Int = 0,
    val createdAt: Date = Date(),
    val updatedAt: Date = Date()
        )
