/*
 * Loads the per-question records of one quiz attempt for the signed-in user from Firestore and
 * exposes them, with a loading flag, as read-only state flows for the UI to collect.
 * fetchQuestionAttempts builds a query that filters on the user id and the attempt id and sorts by
 * creation time, then runs it in viewModelScope. A successful fetch replaces the whole list, and
 * the loading flag is cleared whether the fetch succeeds or throws. The user id is read once, when
 * the view model is created.
 */
package com.lorlenor.materialengineering.history

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class AttemptDetailViewModel : ViewModel() {
    val auth: FirebaseAuth = Firebase.auth
    /**
     * currentUser is read only at construction, so a sign-in that happens later is not picked up;
     * with no user, userId is null.
     */
    val firebaseUser: FirebaseUser? = auth.currentUser

    private val _questionAttempts = MutableStateFlow<List<QuestionAttempt>>(emptyList())
    val question_attempts: StateFlow<List<QuestionAttempt>> = _questionAttempts

    private val _isQuestionAttemptsLoading = MutableStateFlow(false)
    val isQuestionAttemptsLoading: StateFlow<Boolean> = _isQuestionAttemptsLoading

    private val db = FirebaseFirestore.getInstance()

    val userId = firebaseUser?.uid


    fun fetchQuestionAttempts(attempt: Attempt) {
        val quizId = attempt.id

        val questionAttemptsRef = db.collection("All_Apps")
            .document("Material_Engineering_Quiz")
            .collection("QuestionAttempts")

        // Ascending createdAt keeps questions in the order they were answered.
        val query = questionAttemptsRef
            .whereEqualTo("userId", userId)
            .whereEqualTo("attemptId", quizId)
            .orderBy("createdAt", Query.Direction.ASCENDING)

        viewModelScope.launch {
            _isQuestionAttemptsLoading.value = true
            try {
                val snapshot = query.get().await()
                val questions = mutableListOf<QuestionAttempt>()
                for (document in snapshot.documents) {
                    // Documents that map to null are skipped, so the list can be shorter than the
                    // snapshot.
                    val questionItem = document.toObject<QuestionAttempt>()
                    if (questionItem != null) {
                        questions.add(questionItem)
                    }
                    Log.e("itemName", "someItem")
                }
                // The list is set once, after the loop, so collectors never see a half-filled
                // list; on an exception the previous list stays in place.
                _questionAttempts.value = questions
                Log.e("ListSize", questions.size.toString())
                Log.e("HomeViewModelStatus", "Items fetching gone good")

            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)

            } finally {
                // Clearing the flag in finally stops the loading state from getting stuck after a
                // failure.
                _isQuestionAttemptsLoading.value = false

            }


        }

    }

}
