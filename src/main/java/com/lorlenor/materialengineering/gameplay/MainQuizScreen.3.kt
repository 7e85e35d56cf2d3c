package com.lorlenor.materialengineering.gameplay

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.models.Topic
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.CoroutineScope

private fun publishResult(
    publishingResult: MutableState<Boolean>,
    firestore: FirebaseFirestore,
    user: FirebaseUser?,
    topic: Topic,
    questionAttempts: List<QuestionAttempt>,
    remainingTime: MutableState<Long>,
    coroutineScope: CoroutineScope,
    context: Context,
    auth: FirebaseAuth,
    stat: Stat,
    onAttemptChange: (Attempt) -> Unit,
    onQuestionAttemptChange: (List<QuestionAttempt>) -> Unit,
    onScreenChangeValue: (String) -> Unit
) {
    // Shared by all per-question success listeners below; it tracks how many question attempts
    // have been written.
    var count = 0
    // Save attempt to firestore
    publishingResult.value = true
    val attemptRef =
        firestore.collection("All_Apps").document("Material_Engineering_Quiz").collection("Attempts")

    // Time taken out of the 300000 ms limit
    val attemptTime = if (remainingTimeOf(remainingTime) > 0) {
        // Elapsed time is the 300000 ms limit minus what is left, e.g. 120000 ms left gives 180000
        // ms taken. If no time is left, 0 is stored.
        300000L - remainingTimeOf(remainingTime)
    } else 0L
    // The id is reserved from the collection first so the same value can be used as the document
    // key below.
    val attempt = Attempt(
        id = attemptRef.document().id,
        userId = user?.uid,
        chapterId = topic.chapterId,
        topicId = topic.id,
        topicName = topic.title,
        score = null,
        attemptScore = getAccuracy(questionAttempts, remainingTime),
        attemptTime = attemptTime,
        correctAnswers = getQuestionAttemptResults(questionAttempts).correct,
        skippedAnswers = questionAttempts.size - (getQuestionAttemptResults(questionAttempts).correct +
                getQuestionAttemptResults(questionAttempts).wrong),
        incorrectAnswers = getQuestionAttemptResults(questionAttempts).wrong,
        isAcceptable = true,
        isFavorite = false,
        createdAt = Date(),
        updatedAt = Date()
    )
    attemptRef.document(attempt.id).set(attempt)
        .addOnSuccessListener {
            Log.d("attempt", "Attempt document created successfully")
            // Coins and stats are handled only after the attempt document has been written, so a
            // failed save leaves both untouched.
            debitUserCoins(coroutineScope, context, getAccuracy(questionAttempts, remainingTime))
            saveUserStat(firestore, auth, user, topic, stat, attempt)

            for (questionAttempt in questionAttempts) {
                val questionAttemptRef = firestore.collection("All_Apps")
                    .document("Material_Engineering_Quiz").collection("QuestionAttempts")

                // Each question attempt gets its own new document id and is linked to the parent
                // attempt through attempt.id.
                val updatedQuestionAttempt =
                    questionAttempt.copy(
                        id = questionAttemptRef.document().id,
                        userId = user?.uid,
                        attemptId = attempt.id,
                        createdAt = Date(),
                        updatedAt = Date()
                    )

                questionAttemptRef.document(updatedQuestionAttempt.id)
                    .set(updatedQuestionAttempt)
                    .addOnSuccessListener {
                        Log.d("q_attempt", "Question Attempt document created successfully")
                        // Only successful writes are counted, so the result screen opens only once
                        // every question attempt has been stored. With an empty list the loop
                        // never runs and this point is never reached.
                        count++

                        if (count == questionAttempts.size) {
                            // The publishing flag is cleared only on this path. It stays true if
                            // the attempt or any question attempt fails to save.
                            publishingResult.value = false
                            onAttemptChange(attempt)
                            // Passes the original list, not the copies that carry the new ids and
                            // attempt link.
                            onQuestionAttemptChange(questionAttempts)
                            onScreenChangeValue("quiz_result")
                            Log.d("q_attempt_all", "All Question Attempt document created successfully")
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e("q_attempt", "Question Error creating attempt document", e)
                    }

            }

        }
        .addOnFailureListener { e -> Log.e("HomeScreen", "Error creating user document", e) }

}

private fun onPublishClick(
    isPublishingResultChange: MutableState<Boolean>,
    firestore: FirebaseFirestore,
    user: FirebaseUser?,
    selectedTopic: Topic,
    questionAttempts: List<QuestionAttempt>,
    remainingTime: MutableState<Long>,
    coroutineScope: CoroutineScope,
    context: Context,
    auth: FirebaseAuth,
    stat: Stat,
    onAttemptChange: (Attempt) -> Unit,
    onQuestionAttemptChange: (List<QuestionAttempt>) -> Unit,
    onScreenChangeValue: (String) -> Unit
) {
    publishResult(
        isPublishingResultChange,
        firestore,
        user,
        selectedTopic,
        questionAttempts,
        remainingTime,
        coroutineScope,
        context,
        auth,
        stat,
        onAttemptChange,
        onQuestionAttemptChange,
        onScreenChangeValue
    )
}

private fun MutableIntState.update(value: Int) {
    intValue = value
}

private fun State<Float>.getIntervalOfSecond(): Float = value

private fun State<String>.getTime(): String = value

@Composable
private fun reloadQuizScreen(
    currentScreenValue: (String) -> Unit,
    selectedTopic: Topic,
    questionAttempts: List<QuestionAttempt>,
    isQuitQuizValueChange: (Boolean) -> Unit,
    stat: Stat,
    onAttemptChange: (Attempt) -> Unit,
    onQuestionAttemptChange: (List<QuestionAttempt>) -> Unit
) {
    // Shows MainQuizScreen again with the same arguments this function received.
    MainQuizScreen(
        currentScreenValue,
        selectedTopic,
        questionAttempts,
        isQuitQuizValueChange,
        stat,
        onAttemptChange,
        onQuestionAttemptChange
    )
}
