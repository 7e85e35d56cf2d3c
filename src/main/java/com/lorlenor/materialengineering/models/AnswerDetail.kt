/*
 * Holds one answer record whose fields all default to null or false, so it can be built with no
 * arguments.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

data class AnswerDetail(
    val id: String? = null,
    val chapterId: String? = null,
    val topicId: String? = null,
    val calculation: Boolean = false,
    val shouldUpdate: Boolean = false,
    val description: String? = null,
    val questionId: String? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null
)
