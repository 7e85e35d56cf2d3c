/*
 * Keeps a paged list of Attempt records, read from a Firestore query that the caller supplies, and
 * exposes it and its loading flags as StateFlows. fetchAttempts and refreshAttempts both replace
 * the list with a first page of 25 and keep that snapshot as the paging cursor. They differ only
 * in which loading flag they raise. loadMoreAttempts then appends the page after the cursor's last
 * document and moves the cursor forward.
 */
package com.lorlenor.materialengineering.history.stats

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.Attempt
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class StatsDetailViewModel : ViewModel() {

    val auth = Firebase.auth
    val firebaseUser = auth.currentUser
    private val _attempts = MutableStateFlow<List<Attempt>>(emptyList())
    val attempts: StateFlow<List<Attempt>> get() = _attempts

    private val _isAttemptsLoading = MutableStateFlow(false)
    val isAttemptsLoading: StateFlow<Boolean> get() = _isAttemptsLoading

    private val _isAttemptsLoadingDone = MutableStateFlow(false)
    val isAttemptsLoadingDone: StateFlow<Boolean> get() = _isAttemptsLoadingDone

    private val _isRefreshAttemptsLoading = MutableStateFlow(false)
    val isRefreshAttemptsLoading: StateFlow<Boolean> get() = _isRefreshAttemptsLoading



    val userId = auth.currentUser?.uid
    val db = FirebaseFirestore.getInstance()

    /**
     * The last page read; loadMoreAttempts starts after its final document. It stays null until a
     * first page succeeds.
     */
    private var lastDocumentSnapshot: QuerySnapshot? = null
    /**
     * Set before launching, so a second call while a page is in flight returns at once. It is
     * cleared in finally whether the page succeeds or fails.
     */
    private var isLoadingMore = false
    /**
     * A full page of 25 means more may follow. For example, a page of 25 keeps this true, while a
     * page of 12 sets it false and stops paging until a fetch or refresh resets it.
     */
    private var hasMoreData = true


    fun fetchAttempts(query: Query) {
        viewModelScope.launch {
            _isAttemptsLoading.value = true
            // Cleared first, so observers do not take the previous result as the outcome of this
            // load.
            _isAttemptsLoadingDone.value = false
            try {
                val querySnapshot = query.limit(25).get().await()

                _attempts.value = querySnapshot.toObjects(Attempt::class.java)
                lastDocumentSnapshot = querySnapshot
                hasMoreData = _attempts.value.size >= 25
                Log.e("InitialListCount", _attempts.value.size.toString())
                // Done marks a fetch that succeeded, so a failed one does not show the
                // no-attempts message.
                _isAttemptsLoadingDone.value = true

                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                // In finally, so loading stops on failure too. A failed query leaves the list with
                // its previous contents.
                _isAttemptsLoading.value = false
            }
        }
    }

    fun refreshAttempts(query: Query) {
        viewModelScope.launch {
            _isRefreshAttemptsLoading.value = true
            try {
                val querySnapshot = query.limit(25).get().await()
                _attempts.value = querySnapshot.toObjects(Attempt::class.java)
                lastDocumentSnapshot = querySnapshot
                hasMoreData = _attempts.value.size >= 25
                // A refresh that succeeds after a failed first load also ends it.
                _isAttemptsLoadingDone.value = true
                Log.e("InitialListCount", _attempts.value.size.toString())
                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                _isRefreshAttemptsLoading.value = false
            }
        }
    }

    fun loadMoreAttempts(query: Query) {
        Log.e("Load", "Loading more items...")
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true

        viewModelScope.launch {
            try {
                // If no page has loaded yet, the coroutine ends without querying, and finally
                // still clears isLoadingMore.
                val nextQuery = lastDocumentSnapshot?.let {
                    query.startAfter(it.documents.last()).limit(25)
                } ?: return@launch

                val nextSnapshot = nextQuery.get().await()
                val nextItems = nextSnapshot.toObjects(Attempt::class.java)
                // Builds a new list, so the StateFlow emits it. For example, 25 held plus 25
                // fetched gives 50.
                _attempts.value += nextItems
                Log.e("NewListCount", _attempts.value.size.toString())
                lastDocumentSnapshot = nextSnapshot
                hasMoreData = nextItems.size >= 25 // Check the number of new items fetched
            } catch (e: Exception) {
                Log.e("PreviousAttemptsViewModel", "Error loading more attempts", e)
            } finally {
                isLoadingMore = false
            }
        }
    }

}
