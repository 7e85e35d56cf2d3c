/*
 * Holds one answer record tied to a question, topic and chapter, with correctness and calculation
 * flags.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

/**
 * Every field has a default, and the dates stay null unless given.
 */
data class Answer(
    val id: String? = null,
    val chapterId: String? = null,
    val topicId: String? = null,
    val calculation: Boolean = false,
    val correct: Boolean = false,
    val description: String? = null,
    val questionId: String? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null
)
