/*
 * Records a study answer tied to a chapter and topic.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

/**
 * Both flags default to false, every other field to null.
 */
data class StudyAnswer(
    val id: String? = null,
    val chapterId: String? = null,
    val topicId: String? = null,
    val calculation: Boolean = false,
    val shouldUpdate: Boolean = false,
    val description: String? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null
)
