/*
 * Loads, once per instance, the active Android app listings in the "Engineering App" category from
 * Firestore and publishes them as a read-only list flow, with a flag that is true while the load
 * runs. It also exposes the Firebase auth object and the user who was signed in when the instance
 * was created.
 */
package com.lorlenor.materialengineering.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.AnApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MoreAppsViewModel : ViewModel() {

    private val auth: FirebaseAuth = Firebase.auth
    /**
     * Read once at construction, so later sign-in or sign-out is not reflected here.
     */
    private val firebaseUser = auth.currentUser
    private val _items = MutableStateFlow<List<AnApp>>(emptyList())
    val items: StateFlow<List<AnApp>> = _items

    private val _isAppsLoading = MutableStateFlow(false)
    val isAppsLoading: StateFlow<Boolean> = _isAppsLoading
    private val db = FirebaseFirestore.getInstance()
    /**
     * Matches only documents where all three equality filters hold, sorted with the oldest
     * updatedAt first.
     */
    private val appsQuery = db.collection("All_Apps")
        .document("Active_Apps")
        .collection("All_Active_Apps")
        .whereEqualTo("appCat", "Engineering App")
        .whereEqualTo("active", true)
        .whereEqualTo("type", "Android")
        .orderBy("updatedAt", Query.Direction.ASCENDING)
    private val userCollection = db.collection("All_Apps")
        .document("Material_Engineering_Quiz")
        .collection("AllUsers")



    /**
     * Runs on creation only; nothing here reloads the list later.
     */
    init {
        fetchApps()
    }

    fun getFirebaseUser() = firebaseUser

    fun getAuth() = auth

    private fun fetchApps() {
        viewModelScope.launch {
            _isAppsLoading.value = true
            try {
                val snapshot = appsQuery.get().await()
                // Documents that toObject turns into null are dropped.
                val apps = snapshot.documents.mapNotNull { document ->
                    document.toObject(AnApp::class.java).also {
                        Log.e("itemName","someItem")
                    }
                }

                _items.value = apps
                Log.e("MoreAppsViewModel", "Apps fetching gone good")
            } catch (e: Exception) {
                Log.e("MoreAppsViewModel", "Error fetching Apps", e)
            } finally {
                _isAppsLoading.value = false
            }
        }
    }

}
