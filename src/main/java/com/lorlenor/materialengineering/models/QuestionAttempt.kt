/*
 * Records one question attempt; every field is a nullable var defaulting to null, so instances can
 * be filled later.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

data class QuestionAttempt(
    var id: String? = null,
    var userId:String?=null,
    var attemptId:String?=null,
    var question: Question? = null,
    var answers: List<Answer>? = null,
    var selectedAnswer: Answer? = null,
    var createdAt: Date? = null,
    var updatedAt: Date? = null
)
