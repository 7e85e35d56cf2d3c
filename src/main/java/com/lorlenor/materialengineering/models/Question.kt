/*
 * Holds one question; every field has a default, and @Parcelize lets instances pass between
 * Android components.
 */
package com.lorlenor.materialengineering.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import java.util.Date

@Parcelize
data class Question(
    val id: String = "",
    val chapterId: String = "",
    val topicId: String = "",
    val calculation: Boolean = false,
    val description: String = "",
    val createdAt: Date = Date(),
    val updatedAt: Date = Date()
) : Parcelable
