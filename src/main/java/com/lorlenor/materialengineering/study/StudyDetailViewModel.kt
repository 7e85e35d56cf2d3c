/*
 * Loads the study answer for a topic from Firestore and exposes it and its loading state as
 * StateFlows for a screen to observe. fetchAnswerDetail reads the document stored under the topic
 * id. If that document is missing or flagged with shouldUpdate, useGeminiAI generates new text,
 * writes it back under the same id and calls fetchAnswerDetail again to publish it. Both methods
 * launch in viewModelScope and share the same flags and error text.
 */
package com.lorlenor.materialengineering.study

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.StudyAnswer
import com.lorlenor.materialengineering.models.Topic
import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.InvalidStateException
import com.google.ai.client.generativeai.type.ResponseStoppedException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Date

class StudyDetailViewModel(): ViewModel() {

    val TAG = "AnswerDetailsViewModel"

    val auth: FirebaseAuth = Firebase.auth
    val firebaseUser = auth.currentUser

    /**
     * Null until a document has been read and parsed; afterwards it holds the last parsed answer,
     * even while a replacement is being generated.
     */
    private val _answerDetail: MutableStateFlow<StudyAnswer?> = MutableStateFlow(null)
    val answerDetail: StateFlow<StudyAnswer?> = _answerDetail.asStateFlow()

    private val _isAnswerDetailLoading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isAnswerDetailLoading: StateFlow<Boolean> = _isAnswerDetailLoading

    /**
     * This flag and isAnswerDetailAvailable are set to true only when a stored answer is not
     * flagged for update, and nothing in this class sets them back to false.
     */
    private val _isAnswerDetailLoadingDone: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isAnswerDetailLoadingDone: StateFlow<Boolean> = _isAnswerDetailLoadingDone

    private val _isAnswerDetailAvailable: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isAnswerDetailAvailable: StateFlow<Boolean> = _isAnswerDetailAvailable

    /**
     * Stays empty until a failure; each failure path overwrites it and clears the loading flag in
     * the same step.
     */
    private val _loadingError = MutableStateFlow("")
    val loadingError: StateFlow<String> = _loadingError

    private val _responseText = MutableStateFlow("")
    val responseText: StateFlow<String> = _responseText

    private val db = FirebaseFirestore.getInstance()
    /**
     * The document id in this collection is the topic id, so each topic maps to one stored answer;
     * useGeminiAI builds the same path again when saving.
     */
    private val answerDetailCollection = db
        .collection("All_Apps").document("Material_Engineering_Quiz").collection("StudyAnswers")

    /**
     * The result arrives through the flows rather than a return value. For a topic with no
     * document, control passes fetch, then generate, then save, then fetch again, and the second
     * read finishes loading because the saved answer has shouldUpdate set to false.
     */
    fun fetchAnswerDetail(selectedTopic: Topic) {
        viewModelScope.launch {
            _isAnswerDetailLoading.value = true
            try {
                val documentSnapshot = answerDetailCollection.document(selectedTopic.id).get().await()
                if (documentSnapshot.exists()) {
                    // Parse answer Details
                    val answerDetails = documentSnapshot.toObject(StudyAnswer::class.java)
                    if (answerDetails != null) {
                        _answerDetail.value = answerDetails
                        // The non-null assertion relies on the value having been assigned a
                        // non-null object on the line above.
                        if (_answerDetail.value!!.shouldUpdate){
                            // Stored answer is flagged as outdated, regenerate it
                            useGeminiAI(selectedTopic)
                        } else {
                            _isAnswerDetailAvailable.value = true
                            _isAnswerDetailLoading.value = false
                            _isAnswerDetailLoadingDone.value = true
                        }
                    }

                } else {
                    Log.e("AnswerDetailsRepository","Answer Details Repository does not exist")
                    // The loading flag stays true here, because useGeminiAI does not clear it on
                    // success and the follow-up fetch finishes the load.
                    useGeminiAI(selectedTopic)

                }
            } catch (exception: Exception) {
                Log.e("AnswerDetailsRepository","Error fetching Answer Details", exception)
                // A failed read stops loading and sets loadingError, which the screen shows.
                _loadingError.value = "Error fetching the answer: ${exception.message}"
                _isAnswerDetailLoading.value = false
            }
        }
    }

    /**
     * Runs in its own coroutine, so the caller's fetch coroutine ends without waiting for
     * generation.
     */
    private fun useGeminiAI(selectedTopic: Topic) {
        viewModelScope.launch {
            try {
                val generativeModel = GenerativeModel(
                    "gemini-2.0-flash",
                    apiKey = "YOUR_API_KEY"
                )

                // The topic title alone forms the request; a title of "Corrosion" gives "Corrosion
                // in Material Engineering".
                val prompt = "${selectedTopic.title} in Material Engineering"
                Log.e("Prompt",prompt)
                val response = generativeModel.generateContent(prompt)

                if (response.text != null) {
                    _responseText.value = response.text.toString()
                    Log.e("Response", _responseText.value)

                    // Save the generated answer to Firestore, keyed by topic id
                    val answerDetailRef = db.collection("All_Apps")
                        .document("Material_Engineering_Quiz").collection("StudyAnswers")
                    // This generated id fills only the answer's own id field; the document itself
                    // is written under the topic id below.
                    val newAnswerDetailDocRef = answerDetailRef.document()
                    val newAnswerDetailDocRefId = newAnswerDetailDocRef.id
                    val newAnswerDetail = StudyAnswer(
                        newAnswerDetailDocRefId,
                        selectedTopic.chapterId,
                        selectedTopic.id,
                        shouldUpdate = false,
                        description = _responseText.value,
                        createdAt = Date(),
                        updatedAt = Date()
                    )
                    // set replaces any older document for the topic, which clears a previous
                    // shouldUpdate flag. On success the re-fetch reads the new document and sets
                    // the availability and done flags.
                    answerDetailRef.document(newAnswerDetail.topicId!!).set(newAnswerDetail).addOnSuccessListener {
                        Log.d("AnswerDetails", "AnswerDetails document created successfully")
                        fetchAnswerDetail(selectedTopic)
                    }.addOnFailureListener { e ->
                        Log.e("AnswerDetails", "Error creating AnswerDetails document", e)
                        _loadingError.value = "Error saving the answer: ${e.message}"
                        _isAnswerDetailLoading.value = false
                    }

                } else {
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
