/*
 * Chapter record whose defaults allow no-argument construction, with active true and current
 * dates.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

data class Chapter (
    val id: String = "",
    val title: String = "",
    val createdAt: Date = Date(),
    val updatedAt: Date = Date(),
    val active: Boolean = true
        )
