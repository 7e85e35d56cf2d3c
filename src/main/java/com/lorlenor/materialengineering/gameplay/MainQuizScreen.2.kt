package com.lorlenor.materialengineering.gameplay

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getFloatState(state: MutableState<Float>): Float {
    return state.value
}

private fun setFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getLongState(state: MutableState<Long>): Long {
    return state.value
}

private fun setLongState(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getIntState(state: MutableIntState): Int {
    return state.intValue
}

private fun checkAnswer(question_attempts: MutableList<QuestionAttempt>) {
    for (question_attempt in question_attempts) {
        //null specifies user did not answer question
        val selectedAnswer = question_attempt.selectedAnswer
        if (selectedAnswer != null) {
            if (selectedAnswer.correct) {
                println("User got it right")
            } else {
                println("User got it wrong")
            }
        } else {
            println("User skipped question")
        }
    }
}

@SuppressLint("ResourceType")
private fun getTimeIndicationColor(isDarkMode: Boolean, userTime: MutableState<Long>): Int {

    val color = when {
        getLongState(userTime) >= 150000 -> R.color.app_green_color // Green for 150 seconds or more
        // A value of exactly 150000 has already matched the green branch, so the upper bound of
        // this range never applies here.
        getLongState(userTime) in 60000..150000 -> if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light // Yellow for 60 to 150 seconds
        else -> R.color.app_red_color // Red for less than 60 seconds
    }
    return color
}

@SuppressLint("ResourceType")
private fun getSelectedAnswerTextColor(isDarkMode: Boolean): Int {
    val color = if (isDarkMode) R.color.app_yellow_color_dark  else R.color.app_yellow_color_light
    return color
}

@SuppressLint("ResourceType")
private fun getUnSelectedAnswerBackgroundColor(isDarkMode: Boolean): Int {
    val color = if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
    return color
}
private fun debitUserCoins(scope: CoroutineScope, context: Context, score: Int) {
    // The debit falls as the score rises. Scores up to 20 cost 50, 21 to 60 cost 25, and above 60
    // cost 15.
    val debitAmount = when {
        score <= 20 -> 50
        score in 21..60 -> 25
        else -> 15
    }

    if (UserManager.user != null) {
        val user = UserManager.user!!
        // Clamps the balance at zero, so a debit is never larger than the coins held.
        var newCoins = user.coins - debitAmount
        if (newCoins < 0) newCoins = 0 // Ensure coins don't go negative
        user.coins = newCoins

        // Update the local UserManager instance
        UserManager.user = user

        // The local balance has already been lowered before the remote write. If the write fails,
        // the two copies disagree until the next reload.
        scope.launch {
            val firestore = FirebaseFirestore.getInstance()
            val auth = Firebase.auth
            val currentUser = auth.currentUser
            val userCollectionRef = firestore.collection("All_Apps").document("Material_Engineering_Quiz")
                .collection("AllUsers")
            val uid = auth.currentUser?.uid
            try {
                // A signed-out user throws here, and the catch block shows a toast.
                val userDocumentRef = userCollectionRef.document(uid!!)

                // This update is not awaited and has no listeners, so its failure is never
                // reported and it can land apart from the coins update.
                userDocumentRef.update("lastDebitedAt", Date())

                userDocumentRef.update("coins", newCoins)
                    .addOnSuccessListener {
                        Log.e("CoinsUpdated", "Coins updated successfully")
                        Log.e("CoinsDebited", """$debitAmount""")
                    }
                    .addOnFailureListener { exception ->
                        Log.e("CoinsUpdated", "Coins update Failed with", exception)
                        Toast.makeText(context, "Coins update Failed", Toast.LENGTH_SHORT).show()
                    }
            } catch (e: Exception) {
                Log.e("UserRepository", "Error fetching user", e)
                Toast.makeText(context, "Error fetching user", Toast.LENGTH_SHORT).show()
            }
        }

    }else{
        Toast.makeText(context, "User is null", Toast.LENGTH_SHORT).show()
    }
}

/**
 * A null selectedAnswer counts as skipped. The three counts always add up to the list size.
 */
private fun getQuestionAttemptResults(question_attempts: MutableList<QuestionAttempt>): AttemptResults {
    var correct_answers = 0
    var wrong_answers = 0
    var skipped_questions = 0

    for (question_attempt in question_attempts) {
        //null specifies user did not answer question
        val selectedAnswer = question_attempt.selectedAnswer
        if (selectedAnswer != null) {
            if (selectedAnswer.correct) {
                correct_answers++
                println("User got it right")
            } else {
                wrong_answers++
                println("User got it wrong")
            }
        } else {
            skipped_questions++
            println("User skipped question")
        }
    }
    return AttemptResults(
        correct = correct_answers,
        skipped = skipped_questions,
        incorrect = wrong_answers
    )
}

private fun getAccuracy(question_attempts: MutableList<QuestionAttempt>, timeTaken: MutableState<Long>): Int {
    val correct_answer = getQuestionAttemptResults(question_attempts).correct.toDouble()
    // If the list is empty this is 0.0/0.0, which gives NaN. The correct count is then 0, so the
    // zero branch runs and the result is still 0.
    val resultRatio: Double = correct_answer / question_attempts.size.toDouble()
    var result: Double = 0.0
    var timeResult: Double = 0.0

    if ( correct_answer != 0.0) {
        // The time taken to complete in milliseconds (5 minutes = 300000 ms)
        val maxTimeInMillis = 300000.0
        // Assuming resultRatio is already a value between 0 and 1 representing correct/total
        val accuracyWeight = 0.9

        // A perfect score returns exactly 100 with no time bonus. Anything less is capped at 90
        // points plus the bonus.
        if (resultRatio == 1.0) {
            // If all questions are correct, accuracy is 100%
          result = resultRatio * 100.00
        }else{
            // Time-based bonus of up to 10%
            timeResult = (getLongState(timeTaken) / maxTimeInMillis) * 10.0
            result = resultRatio * (accuracyWeight * 100)
        }
    } else {
        // If no questions were correct, accuracy is 0%
        result = 0.0
    }
    println(("correct_an: $correct_answer"))
    println("question_attempts: ${question_attempts.size}")
    println("timeResult: ${(timeResult)}")
    println("resultRatio: ${(resultRatio)}")
    println("result: ${(result)}")

    println("timeResult: ${(timeResult)}")

    // Every score that is not a perfect score gets the time bonus added. Example: 3 of 4 correct
    // in 150000 ms gives 0.75*90 = 67.5 plus 5.0, truncated to 72.
    return ((result + timeResult).toInt())
}




private fun getStatAccuracy(previousStats: Stat?, attempt: Attempt?): Int {
    // Takes the attempt's accuracy when there is no previous average. This also happens when
    // previousStats itself is null.
    return if ((previousStats?.currentAverageAccuracy ?: null) == null) {
        attempt!!.accuraccy
    }else if (previousStats?.currentAverageAccuracy ?: null != 0) {
        //add previous stats to current stats before dividing to get average accuracy
        val newAccuraccy = ((previousStats!!.currentAverageAccuracy!!.toDouble() + (attempt?.accuraccy ?: 0)) / 2).toInt()
        return newAccuraccy
    } else {
        // return  current attempt accuracy as average accuracy if previous stats is 0
        attempt!!.accuraccy
    }
}


private fun saveUserStat(firestore: FirebaseFirestore, auth: FirebaseAuth, user: FirebaseUser?,topic: Topic, userStats: Stat?, userAttempt: Attempt){
    val statsCollectionRef = firestore.collection("All_Apps").document("Material_Engineering_Quiz").collection("All_User_Stats")
    // With no signed-in user, the empty uid makes document("") throw.
    val statsDocRef = statsCollectionRef.document(auth.currentUser?.uid?: "").collection("AllStats")
    // Only this id is read from the new reference; the stat is written under topic.id.
    val statsId = statsDocRef.document().id // Generate unique ID for the stat
    val userStat = Stat(
        id = statsId,
        userId = user?.uid,
        topicId = topic.id,
        topicTitle = topic.title,
        chapterId = topic.chapterId,
        averageAccuracy = getStatAccuracy(previousStats = userStats, attempt = userAttempt),
        currentAverageAccuracy = userStats?.currentAverageAccuracy,
        totalTime = (userAttempt.timeTaken?:0L) + (userStats?.totalTime?:0L),
        attempt = userAttempt,
        topic = topic,
        createdAt = Date(),
        updatedAt = Date()

    )

    // The document is keyed by topic id, so each topic keeps one stat per user and every save
    // overwrites it.
    statsDocRef.document(topic.id).set(userStat)
        .addOnSuccessListener {
            Log.d("user_stat", "User Stat document created successfully")
        }
        .addOnFailureListener { e ->
            Log.e("user_stat", "User Stat Error creating attempt document", e)
        }
}

data class AttemptResults(
    val correct: Int = 0,
    val skipped: Int = 0,
    val incorrect: Int = 0
)
