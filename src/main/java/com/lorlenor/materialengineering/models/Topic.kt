/*
 * Describes a topic within a chapter, made Parcelable for passing between Android components.
 */
package com.lorlenor.materialengineering.models

import android.os.Parcelable
import java.util.Date
import kotlinx.parcelize.Parcelize

/**
 * Both timestamps default to the moment of construction.
 */
@Parcelize
data class Topic(
    val id: String = "",
    val chapterId: String = "",
    val title: String = "",
    val createdAt: Date = Date(),
    val updatedAt: Date = Date(),
    val active: Boolean = true,
    val type: String = ""
) : Parcelable
