/*
 * Loads the active quiz topics and the signed-in user's profile from Firestore when the ViewModel
 * is created, and exposes both through StateFlows. Fetched topics go into items, and
 * filteredTopics is built from items and searchQuery by a case-insensitive title match. That
 * filter runs again both when the query changes and when topics finish loading. The user profile
 * is stored in the shared UserManager singleton and also published through appUser.
 */
package com.lorlenor.materialengineering.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.User
import com.lorlenor.materialengineering.models.UserManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class HomeViewModel : ViewModel() {
    val auth = Firebase.auth
    /**
     * Read once at construction, so this value does not follow later sign-in or sign-out.
     */
    val firebaseUser = auth.currentUser

    private val _appUser = MutableStateFlow<User?>(null)
    val appUser = _appUser.asStateFlow()

    // Topic State Flows
    private val _items = MutableStateFlow<List<Topic>>(emptyList())
    val items: StateFlow<List<Topic>> = _items

    private val _isTopicsLoading = MutableStateFlow(false)
    val isTopicsLoading: StateFlow<Boolean> = _isTopicsLoading

    // Search State Flows
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    private val _filteredTopics = MutableStateFlow<List<Topic>>(emptyList())
    val filteredTopics: StateFlow<List<Topic>> = _filteredTopics

    // Firestore references
    private val db = FirebaseFirestore.getInstance()
    /**
     * Keeps only topics whose active field is true, sorted oldest first by createdAt; Firestore
     * may require a composite index for this filter-plus-order combination.
     */
    private val itemsQuery = db.collection("All_Apps")
        .document("Material_Engineering_Quiz")
        .collection("Topics")
        .whereEqualTo("active", true)
        .orderBy("createdAt", Query.Direction.ASCENDING)

    private val userCollection = db.collection("All_Apps")
        .document("Material_Engineering_Quiz")
        .collection("AllUsers")

    /**
     * Both loads launch at once and run concurrently; neither waits for the other.
     */
    init {
        fetchTopics()
        fetchUser()
    }

    private fun fetchUser() {
        // uid is null when nobody is signed in; the !! below then throws inside the try, so the
        // failure is only logged and appUser stays null.
        val uid = auth.currentUser?.uid
        viewModelScope.launch {
            try {
                val documentSnapshot = userCollection.document(uid!!).get().await()
                if (documentSnapshot.exists()) {
                    val user = documentSnapshot.toObject(User::class.java)
                    if (user != null) {
                        // UserManager is set before _appUser, so collectors of appUser find the
                        // singleton already filled.
                        UserManager.user = user
                        _appUser.value = UserManager.user
                        UserManager.user!!.coins = user.coins
                    }
                } else {
                    Log.e("UserRepository", "User does not exist")
                }
            } catch (e: Exception) {
                Log.e("UserRepository", "Error fetching user", e)
            }
        }
    }

    private fun fetchTopics() {
        viewModelScope.launch {
            _isTopicsLoading.value = true
            try {
                val result = itemsQuery.get().await()
                // mapNotNull drops any document that toObject cannot turn into a Topic.
                val itemList = result.documents.mapNotNull { doc ->
                    val topic = doc.toObject(Topic::class.java)
                    Log.e("itemName", "someItem")
                    topic
                }
                _items.value = itemList
                // The filtered list is rebuilt with the current query, so a search typed before
                // loading finished still applies.
                filterTopics(_searchQuery.value)
                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                // Runs on success and on failure, so the loading flag never stays stuck at true.
                _isTopicsLoading.value = false
            }
        }
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        filterTopics(query)
    }

    /**
     * A blank query such as "  " shows every item; otherwise a query of "ste" keeps a title like
     * "Steel".
     */
    private fun filterTopics(query: String) {
        _filteredTopics.value = if (query.isBlank()) {
            _items.value
        } else {
            _items.value.filter {
                it.title.contains(query, ignoreCase = true)
            }
        }
    }
}
