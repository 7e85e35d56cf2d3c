/*
 * Holds one user's statistics for a topic, linking the latest Attempt and the Topic itself.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

/**
 * Every field defaults to null, so Kotlin also generates a no-argument constructor.
 */
data class Stat(
    val id: String? = null,
    val userId: String? = null,
    val topicId: String? = null,
    val topicTitle: String? = null,
    val chapterId: String? = null,
    val currentAverageAccuracy: Int? = null,
    val lastAverageAccuracy: Int? = null,
    val totalTime: Long? = null,
    val lastAttempt: Attempt? = null,
    val statTopic: Topic? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null
)
