/*
 * Loads an explanatory answer for a quiz question from Firestore and, when no document is stored
 * or the stored one has shouldUpdate set, generates text with a Gemini model, saves it under the
 * question's id, then loads it again. The screen observes read-only StateFlows backed by the
 * private MutableStateFlows below. fetchAnswerDetail is the entry point. useGeminiAI runs in its
 * own coroutine, and after a successful write it calls fetchAnswerDetail again, so the second pass
 * finds a document with shouldUpdate false and ends loading. Failures in either step set
 * loadingError and clear the loading flag.
 */
package com.lorlenor.materialengineering.gameplay

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.AnswerDetail
import com.lorlenor.materialengineering.models.Question
import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.InvalidStateException
import com.google.ai.client.generativeai.type.ResponseStoppedException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Date

class AnswerDetailsViewModel() : ViewModel() {
    val TAG = "AnswerDetailsViewModel"
    val auth: FirebaseAuth = Firebase.auth
    /**
     * Read once when the ViewModel is built, so a later sign-in or sign-out does not change this
     * value.
     */
    val firebaseUser: FirebaseUser? = auth.currentUser

    /**
     * Stays null until a stored document has been read and converted.
     */
    private val _answerDetail: MutableStateFlow<AnswerDetail?> = MutableStateFlow(null)
    val answerDetail: StateFlow<AnswerDetail?> = _answerDetail.asStateFlow()
    private val _isAnswerDetailLoading = MutableStateFlow(false)
    val isAnswerDetailLoading = _isAnswerDetailLoading.asStateFlow()
    /**
     * Set true only on the path where a stored detail needs no update, together with the available
     * flag; error paths leave both false.
     */
    private val _isAnswerDetailLoadingDone: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isAnswerDetailLoadingDone = _isAnswerDetailLoadingDone.asStateFlow()
    private val _isAnswerDetailAvailable: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isAnswerDetailAvailable = _isAnswerDetailAvailable.asStateFlow()
    private val _loadingError = MutableStateFlow("")
    val loadingError = _loadingError.asStateFlow()
    private val _responseText = MutableStateFlow("")
    val responseText = _responseText.asStateFlow()

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Documents in this collection are keyed by question id, which is what lets fetchAnswerDetail
     * look one up directly.
     */
    private val answerDetailCollection =
        db.collection("All_Apps")
            .document("Material_Engineering_Quiz")
            .collection("AnswerDetails")

    fun fetchAnswerDetail(selectedQuestion: Question) {
        viewModelScope.launch {
            _isAnswerDetailLoading.value = true
            try {
                // await suspends until the Firestore task completes and throws on failure, which
                // lands in the catch below.
                val snapshot = answerDetailCollection.document(selectedQuestion.id).get().await()

                if (snapshot.exists()) {
                    val answerDetail = snapshot.toObject(AnswerDetail::class.java)
                    answerDetail?.let {
                        _answerDetail.value = it
                        // When true, the stored text is replaced: loading stays true through
                        // generate, save and reload, and ends on the second fetch.
                        if (_answerDetail.value!!.shouldUpdate) {
                            useGeminiAI(selectedQuestion)
                        } else {
                            _isAnswerDetailAvailable.value = true
                            _isAnswerDetailLoading.value = false
                            _isAnswerDetailLoadingDone.value = true
                        }
                    }
                } else {
                    // If the document doesn't exist, use Gemini AI to generate the answer detail
                    Log.e("AnswerDetailsRepository", "Answer Details Repository does not exist")
                    useGeminiAI(selectedQuestion)
                }

            } catch (e: Exception) {
                Log.e("AnswerDetailsRepository", "Error fetching Answer Details", e)
                // Loading done and available stay false here; loadingError carries the failure, so
                // the screen shows it.
                _loadingError.value = "An unexpected error occurred: ${e.message}"
                _isAnswerDetailLoading.value = false
            }
        }
    }

    /**
     * Runs in a separate coroutine, so the caller's try/catch does not cover it; it needs its own
     * handlers.
     */
    private fun useGeminiAI(selectedQuestion: Question) {
        viewModelScope.launch {
            try {
                val generativeModel =
                    GenerativeModel(
                        modelName = "gemini-2.0-flash",
                        apiKey = "YOUR_GEMINI_API_KEY"
                    )

                // For example, the description "What is ductility?" becomes "What is ductility? in
                // Material Engineering".
                val prompt = selectedQuestion.description + " in Material Engineering"
                Log.e("Prompt", prompt)
                val response = generativeModel.generateContent(prompt)
                response.text?.let {
                    _responseText.value = it
                    Log.e("Response", _responseText.value)
                    val answerDetailCollection =
                        db.collection("All_Apps")
                            .document("Material_Engineering_Quiz")
                            .collection("AnswerDetails")

                    // document() creates a random id locally without writing anything; it fills
                    // the id field, while the stored key below is the question id.
                    val id = answerDetailCollection.document().id

                    val answerDetail = AnswerDetail(
                        id = id,
                        description = _responseText.value,
                        chapterId = selectedQuestion.chapterId,
                        topicId = selectedQuestion.topicId,
                        shouldUpdate = false,
                        questionId = selectedQuestion.id,
                        createdAt = Date(),
                        updatedAt = Date()
                    )

                    // set overwrites any existing document with this key, so a detail flagged for
                    // update is replaced and its shouldUpdate becomes false.
                    answerDetailCollection.document(answerDetail.questionId!!)
                        .set(answerDetail)
                        .addOnSuccessListener {
                            // The refetch reads the document just written, which now has
                            // shouldUpdate false, so no further generation happens.
                            Log.d("AnswerDetails", "AnswerDetails document created successfully")
                            // After adding, call fetchAnswerDetail again to display the data
                            fetchAnswerDetail(selectedQuestion)
                        }
                        .addOnFailureListener { e ->
                            Log.e("AnswerDetails", "Error creating AnswerDetails document", e)
                            _loadingError.value = "An unexpected error occurred: ${e.message}"
                            _isAnswerDetailLoading.value = false
                        }
                } ?: run {
                    // With no text there is nothing to save, so the refetch is skipped and the
                    // error is shown instead.
                    _loadingError.value = "Response text is null"
                    _isAnswerDetailLoading.value = false
                }
            } catch (e: InvalidStateException) {
                _loadingError.value = "Invalid state: ${e.message}"
                Log.e(TAG, "InvalidStateException: ${e.message}")
                _isAnswerDetailLoading.value = false
            } catch (e: ResponseStoppedException) {
                _loadingError.value = "Response stopped: ${e.message}"
                Log.e(TAG, "ResponseStoppedException: ${e.message}")
                _isAnswerDetailLoading.value = false
            } catch (e: Exception) {
                _loadingError.value = "An unexpected error occurred: ${e.message}"
                Log.e(TAG, "Exception: ${e.message}")
                _isAnswerDetailLoading.value = false
            }
        }
    }
}
