/*
 * Loads one quiz topic's questions and answers, the signed-in user's stat for that topic, and the
 * user's profile from Firestore under All_Apps/Material_Engineering_Quiz, and exposes each result
 * as a StateFlow. Each fetch method builds its reference first, then launches a viewModelScope
 * coroutine that awaits the read, writes the data flow and raises a matching success flag.
 * Failures are only logged, which leaves the earlier data and flags as they were.
 * resetLoadingState lowers the question, answer and stat flags between topics. The user flags are
 * left alone.
 */
package com.lorlenor.materialengineering.gameplay

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.Answer
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.models.User
import com.lorlenor.materialengineering.models.UserManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class GamePlayViewModel : ViewModel() {
    // user
    val auth = Firebase.auth
    /**
     * Captured once when the ViewModel is built. The fetch methods read auth.currentUser again
     * instead of using this value.
     */
    val firebaseUser = auth.currentUser
    private val _appUser = MutableStateFlow<User?>(null)
    val appUser: StateFlow<User?> = _appUser.asStateFlow()


    private val _questions = MutableStateFlow<List<Question>>(emptyList())
    val questions: StateFlow<List<Question>> = _questions

    private val _answers = MutableStateFlow<List<Answer>>(emptyList())
    val answers: StateFlow<List<Answer>> = _answers

    private val _userTopicStat = MutableStateFlow<Stat?>(null)
    val userTopicStat: StateFlow<Stat?> = _userTopicStat.asStateFlow()


    /**
     * Each loading flag is true only while its read is in flight. The finally blocks clear it
     * whether the read succeeds or fails.
     */
    private val _isQuestionsLoading = MutableStateFlow(false)
    val isQuestionsLoading: StateFlow<Boolean> = _isQuestionsLoading
    private val _isAnswersLoading = MutableStateFlow(false)
    val isAnswersLoading: StateFlow<Boolean> = _isAnswersLoading

    private val db = FirebaseFirestore.getInstance()

    private val _isQuestionsLoadingSuccess = MutableStateFlow(false)
    val isQuestionsLoadingSuccess: StateFlow<Boolean> = _isQuestionsLoadingSuccess

    private val _isAnswerLoadingSuccess = MutableStateFlow(false)
    val isAnswerLoadingSuccess: StateFlow<Boolean> = _isAnswerLoadingSuccess

    private val _isTopicStatLoadingSuccess = MutableStateFlow(false)
    val isTopicStatLoadingSuccess: StateFlow<Boolean> = _isTopicStatLoadingSuccess

    /**
     * Profiles here are keyed by Firebase uid. Only fetchUser reads this collection.
     */
    private val userCollection = db
        .collection("All_Apps").document("Material_Engineering_Quiz")
        .collection("AllUsers")


        private val _isUserLoadingSuccess = MutableStateFlow(false)
        val isUserLoadingSuccess: StateFlow<Boolean> = _isUserLoadingSuccess
        private val _isUserLoading = MutableStateFlow(false)
        val isUserLoading: StateFlow<Boolean> = _isUserLoading


    /**
     * Selects documents whose topicId matches and whose calculation field is false, oldest
     * createdAt first. Firestore needs a composite index for equality filters combined with
     * orderBy on another field. Without that index, get fails and only the error log runs.
     */
    fun fetchQuestions(topicId: String) {
        val questionsRef = db
            .collection("All_Apps").document("Material_Engineering_Quiz")
            .collection("Questions")
            .whereEqualTo("topicId", topicId)
            .whereEqualTo("calculation", false)
            .orderBy("createdAt", Query.Direction.ASCENDING)

        viewModelScope.launch {
            _isQuestionsLoading.value = true
            try {
                val snapshot = questionsRef.get().await()
                val questions = mutableListOf<Question>()
                for (doc in snapshot.documents)
                {
                    // Documents that map to null are skipped, so the list can hold fewer items
                    // than the snapshot.
                    doc.toObject<Question?>()?.let { questions.add(it) }
                    Log.e("itemName", "someItem")
                }
                // Replaces the whole list. A failed fetch keeps the previous topic's questions.
                _questions.value = questions
                _isQuestionsLoadingSuccess.value = true
                Log.e("GamePlayViewModelStatus", "questions fetching gone good")
            } catch (e: Exception) {
                Log.e("GamePlayViewModel", "Error fetching questions", e)
            } finally {
                _isQuestionsLoading.value = false
            }
        }
    }

    /**
     * Does not clear isAnswersLoading, the user flags or any data list. Old questions, answers and
     * stat stay readable until the next successful fetch replaces them.
     */
    fun resetLoadingState() {
        _isQuestionsLoading.value = false
        _isQuestionsLoadingSuccess.value = false
        _isAnswerLoadingSuccess.value = false
        _isTopicStatLoadingSuccess.value = false
    }

    /**
     * Uses the same filters and ordering as fetchQuestions, but on Answers. The two reads run
     * independently and can finish in either order. Only both success flags together show that
     * both lists are current.
     */
    fun fetchTopicAnswers(topicId: String) {
        val answersRef = db
            .collection("All_Apps").document("Material_Engineering_Quiz")
            .collection("Answers")
            .whereEqualTo("topicId", topicId)
            .whereEqualTo("calculation", false)
            .orderBy("createdAt", Query.Direction.ASCENDING)

        viewModelScope.launch {
            _isAnswersLoading.value = true
            try {
                val snapshot = answersRef.get().await()
                    val answers = mutableListOf<Answer>()
                    for (doc in snapshot.documents)
                    {
                        doc.toObject<Answer?>()?.let { answers.add(it) }
                        Log.e("itemName", "someItem")
                    }
                    _answers.value = answers

                _isAnswerLoadingSuccess.value = true
                Log.e("GamePlayViewModelStatus", "answers fetching gone good")
            } catch (e: Exception) {
                Log.e("GamePlayViewModel", "Error fetching answers", e)
            } finally {
                _isAnswersLoading.value = false
            }
        }
    }

    /**
     * Requires a signed-in user. The uid !! runs before launch, outside the try, so a null user
     * throws to the caller.
     */
    fun fetchUserTopicStat(topicId: String) {
        val firebaseUser = auth.currentUser
        val firebaseUserID = firebaseUser?.uid
        val userStatsRef = db.collection("All_Apps")
            .document("Material_Engineering_Quiz")
            .collection("All_User_Stats")
        val userDocumentTopicRef = userStatsRef.document(firebaseUserID!!).collection("AllStats").document(topicId)

            // There is no loading flag here, so the UI cannot tell that this read is in flight.
            viewModelScope.launch {
                try {
                val document = userDocumentTopicRef.get().await()
                // A missing document still counts as success, but userTopicStat keeps its previous
                // value, which is null if nothing was loaded before. For example, a first attempt
                // at a topic gives success with a null stat.
                if (document.exists()) {
                    val stat = document.toObject<Stat?>()
                    if (stat != null) {
                        _userTopicStat.value = stat
                    }
                    Log.e("UserStat", "User stat success")
                    _isTopicStatLoadingSuccess.value = true
                } else
                {
                    Log.e("UserStat", "User stat success but does not exist")
                    _isTopicStatLoadingSuccess.value = true
                }

                } catch (e: Exception) {
                    Log.e("UserStat", "Error fetching user", e)
                }
            }
    }


    /**
     * Here the !! sits inside the try, so a signed-out user ends in the catch log rather than a
     * crash.
     */
    fun fetchUser( ) {
        val firebaseUser = auth.currentUser
        val firebaseUserID = firebaseUser?.uid

        viewModelScope.launch {
            _isUserLoading.value = true
            try {
                val document = userCollection.document(firebaseUserID!!).get().await()
                // If the document is missing or maps to null, isUserLoadingSuccess stays false and
                // appUser is unchanged.
                if (document.exists()) {
                    val user = document.toObject<User?>()
                    if (user != null) {
                        _appUser.value = user
                        // Hands the same User to UserManager.user, so code that reads UserManager
                        // sees it too.
                        UserManager.user = user
                        _isUserLoadingSuccess.value = true
                    }
                } else
                {
                    Log.e("UserRepository", "User does not exist")
                }

            } catch (e: Exception) {
                Log.e("UserRepository", "Error fetching user", e)
            } finally {
                _isUserLoading.value = false
            }
        }
    }


}
