/*
 * Counts of correct, skipped and wrong answers in one attempt.
 */
package com.lorlenor.materialengineering.gameplay

data class AttemptResults (
    val correct: Int,
    val skipped: Int,
    val wrong: Int
)
