/*
 * Loads a signed-in user's quiz attempts and per-topic stats from Firestore into StateFlows, and
 * moves an anonymous user's records onto a real account. Attempts are read in pages of 50. Each
 * full page chains to the next by launching a new coroutine that reads from a cursor, and every
 * attempt loaded is then flagged inactive in the store. Stats are read in one query and then
 * deleted. Migration starts three independent jobs: attempts and question attempts get their
 * userId rewritten page by page, and stats are copied into the new user's subcollection. All reads
 * run in viewModelScope, and store writes are started without being awaited.
 */
package com.lorlenor.materialengineering.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Stat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ProfileViewModel : ViewModel() {
    val auth: FirebaseAuth = Firebase.auth
    /**
     * Captured once at construction, so it stays null if nobody was signed in then, even after a
     * later sign-in.
     */
    val firebaseUser: FirebaseUser? = auth.currentUser
    /**
     * Holds every attempt page read so far, in ascending createdAt order. fetchAttempts replaces
     * the list and loadMoreAttempts appends to it.
     */
    private val _attempts = MutableStateFlow<List<Attempt>>(emptyList())
    val attempts: StateFlow<List<Attempt>> = _attempts
    private val _isAttemptsLoading = MutableStateFlow(false)
    val isAttemptsLoading: StateFlow<Boolean> = _isAttemptsLoading
    /**
     * Turns true when the first page finishes, whether it succeeded or failed, and is cleared
     * again when a new fetch starts.
     */
    private val _isAttemptsLoadingDone = MutableStateFlow(false)
    val isAttemptsLoadingDone: StateFlow<Boolean> = _isAttemptsLoadingDone
    private val _stats = MutableStateFlow<List<Stat>>(emptyList())
    val stats: StateFlow<List<Stat>> = _stats
    private val _isStatsLoading = MutableStateFlow(false)
    val isStatsLoading: StateFlow<Boolean> = _isStatsLoading
    private val _isStatsLoadingDone = MutableStateFlow(false)
    val isStatsLoadingDone: StateFlow<Boolean> = _isStatsLoadingDone

    /**
     * Set from the size of the last page. A page of exactly 50 counts as possibly having more, so
     * a final empty page may still be requested.
     */
    private var hasMoreData = true // Tracks if there are more items to load
    private var isLoadingMore = false
    /**
     * Holds the whole last page's snapshot, not a single document. loadMoreAttempts takes its last
     * document as the cursor.
     */
    private var lastDocumentSnapshot: QuerySnapshot? = null


    /**
     * Shared by all three migration jobs and their later pages. Each counts itself in
     * runningMigrations on start and out in its own finally block, so it stays true until the last
     * one ends.
     */
    private val _isDataMigrating = MutableStateFlow(false)
    val isDataMigrating: StateFlow<Boolean> = _isDataMigrating
    private var runningMigrations = 0

    /**
     * userId and both queries below are fixed when the view model is built, from whoever is signed
     * in at that moment.
     */
    val userId: String?
    private val db: FirebaseFirestore
    private val attemptsQuery: Query
    private val userStatsQuery: Query
    private val userCollection: CollectionReference

    init {
        userId = auth.currentUser?.uid
        db = FirebaseFirestore.getInstance()
        // Only this user's attempts that are still flagged active match, oldest first. That is why
        // each loaded page is flagged inactive afterwards: a later fetchAttempts then skips it.
        attemptsQuery = db.collection("All_Apps").document("Material_Engineering_Quiz").collection("Attempts")
            .whereEqualTo("userId", userId).whereEqualTo("active", true)
            .orderBy("createdAt", Query.Direction.ASCENDING)

        // With no signed-in user the path falls back to a fixed document ID, because document()
        // takes a non-null String.
        userStatsQuery = db.collection("All_Apps").document("Material_Engineering_Quiz").collection("All_User_Stats")
            .document(userId ?: "nothing").collection("AllStats")
            .orderBy("createdAt", Query.Direction.DESCENDING)

        userCollection = db.collection("All_Apps").document("Material_Engineering_Quiz").collection("AllUsers")
    }


    /**
     * Loads the first page into attempts and then chains loadMoreAttempts until a short page
     * arrives. For example, with 120 active attempts the list grows to 50, then 100, then 120.
     * With exactly 100, a third, empty page ends the chain.
     */
    fun fetchAttempts() {
        viewModelScope.launch {
            _isAttemptsLoading.value = true
            _isAttemptsLoadingDone.value = false
            try {
                // Initial query to fetch the first 50 items
                val snapshot = attemptsQuery.limit(50).get().await()
                val initialList = snapshot.toObjects(Attempt::class.java)
                _attempts.value = initialList
                lastDocumentSnapshot = snapshot
                hasMoreData = initialList.size >= 50
                // Flags each loaded attempt inactive in the store; the in-memory list keeps them.
                resetAttempts(initialList)
                if (hasMoreData) {
                    loadMoreAttempts() // Continue loading more data
                }
                Log.e("InitialListCount", initialList.size.toString())
                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                // loadMoreAttempts launches its own coroutine, so these flags flip after the first
                // page while later pages may still be arriving.
                _isAttemptsLoading.value = false
                _isAttemptsLoadingDone.value = true
            }
        }
    }

    /**
     * Reads the page after lastDocumentSnapshot, appends it and calls itself again after each full
     * page. Every call runs in a new coroutine, so pages load one after another, but the caller
     * never waits for them.
     */
    fun loadMoreAttempts() {
        Log.e("Load", "Loading more items...")
        isLoadingMore = true
        viewModelScope.launch {
            try {
                // documents.last() needs a non-empty snapshot, and the internal calls come only
                // after a full page of 50. A null snapshot, before any fetch, gives a null query
                // and nothing is loaded. Any exception is caught below.
                val nextQuery = lastDocumentSnapshot?.let { snapshot ->
                    attemptsQuery
                        .startAfter(snapshot.documents.last())
                        .limit(50)
                }
                if (nextQuery != null) {
                    val snapshot = nextQuery.get().await()
                    val newList = snapshot.toObjects(Attempt::class.java)
                    // plus on a List builds a new list, so the StateFlow sees a new value and
                    // emits it.
                    _attempts.value += newList
                    Log.e("NewListCount", attempts.value.size.toString())
                    lastDocumentSnapshot = snapshot
                    hasMoreData = newList.size >= 50
                    resetAttempts(newList)
                    if (hasMoreData) {
                        loadMoreAttempts() // Continue loading more items recursively
                    }
                }
            } catch (e: Exception) {
                Log.e("PreviousAttemptsViewModel", "Error loading more attempts", e)
            } finally {
                isLoadingMore = false
            }
        }
    }

    /**
     * Writes active = false to each attempt that has an id. The update tasks are started but not
     * awaited, so the method returns before they finish and write failures are not reported.
     */
    fun resetAttempts(attemptList: List<Attempt>) {
        for (attempt in attemptList) {
            if (attempt.id != null) {
                db.collection("All_Apps").document("Material_Engineering_Quiz").collection("Attempts")
                    .document(attempt.id!!).update("active", false)
            }
        }

    }

    /**
     * Reads all of the user's stats at once, newest first, publishes them and then deletes them
     * from the store. stats keeps the list already read, so observers still receive those values.
     */
    fun fetchUserStats() {
        viewModelScope.launch {
            _isStatsLoading.value = true
            _isStatsLoadingDone.value = false
            try {
                val snapshot = userStatsQuery.get().await()
                val list = snapshot.toObjects(Stat::class.java)
                _stats.value = list
                resetStats(list)
                Log.e("StatsListCount", list.size.toString())
                Log.e("HomeViewModelStatus", "Stats fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching Stats", e)
            } finally {
                _isStatsLoading.value = false
                _isStatsLoadingDone.value = true

            }
        }
    }

    /**
     * Deletes each stat's document from the signed-in user's AllStats, addressed by topicId rather
     * than by stat.id. Entries missing either id are skipped, and so is every entry when no user
     * is signed in.
     */
    fun resetStats(statList: List<Stat>) {
        for (stat in statList) {
            if (stat.id != null && userId != null && stat.topicId != null) {
                val statRef =
                    db.collection("All_Apps").document("Material_Engineering_Quiz").collection("All_User_Stats")
                        .document(userId).collection("AllStats")
                statRef.document(stat.topicId!!).delete().addOnSuccessListener {
                    Log.e("StatDeleted", "Stat deleted successfully")
                }
            }
        }
    }

    /**
     * Starts three jobs in parallel without waiting for any of them. Each job loads records stored
     * under anonymousId and rewrites or copies them to realId, and the order in which they finish
     * is not fixed.
     */
    fun migrateUsersData(anonymousId: String, realId: String) {
        fetchAttemptsToMigrate(anonymousId, realId)
        fetchQuestionAttemptsToMigrate(anonymousId, realId)
        fetchUserStatsToMigrate(anonymousId, realId)
    }

    /**
     * Uses the same paging as fetchAttempts but with no active filter, so every attempt of the
     * anonymous user is moved. Nothing is published to attempts.
     */
    fun fetchAttemptsToMigrate(anonymousId: String, realId: String) {
        val attemptsQuery =
            db.collection("All_Apps").document("Material_Engineering_Quiz").collection("Attempts")
                .whereEqualTo("userId", anonymousId).orderBy("createdAt", Query.Direction.ASCENDING)
        viewModelScope.launch {
            _isDataMigrating.value = ++runningMigrations > 0
            try {
                // Initial query to fetch the first 50 items
                val snapshot = attemptsQuery.limit(50).get().await()
                val initialList = snapshot.toObjects(Attempt::class.java)
                migrateUserAttempts(initialList, realId)
                // A full page hands its snapshot to loadMoreAttemptsToMigrate, which reads the
                // next page after that snapshot's last document.
                if (initialList.size >= 50) {
                    loadMoreAttemptsToMigrate(
                        anonymousId, realId, attemptsQuery,
                        lastSnapshot = snapshot
                    ) // Continue loading more data
                }
                Log.e("InitialListCount", initialList.size.toString())
                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                _isDataMigrating.value = --runningMigrations > 0
            }
        }
    }

    /**
     * Each call migrates one page and, if that page held 50 items, launches the next call with the
     * new snapshot. query is the base query without a limit, and each call adds the cursor and the
     * limit of 50 to it.
     */
    fun loadMoreAttemptsToMigrate(
        anonymousId: String,
        realId: String,
        query: Query,
        lastSnapshot: QuerySnapshot?
    ) {
        Log.e("Load", "Loading more items...")
        _isDataMigrating.value = ++runningMigrations > 0
        viewModelScope.launch {
            try {
                val nextQuery = lastSnapshot?.let { snapshot ->
                    query
                        .startAfter(snapshot.documents.last())
                        .limit(50)
                }
                if (nextQuery != null) {
                    val snapshot = nextQuery.get().await()
                    val newList = snapshot.toObjects(Attempt::class.java)
                    migrateUserAttempts(newList, realId)
                    if (newList.size >= 50) {
                        loadMoreAttemptsToMigrate(anonymousId, realId, query, snapshot) // Continue loading more items recursively
                    }
                }
            } catch (e: Exception) {
                Log.e("PreviousAttemptsViewModel", "Error loading more attempts", e)
            } finally {
                _isDataMigrating.value = --runningMigrations > 0
            }
        }
    }

    /**
     * Rewrites userId to realId on every attempt that has an id, with one unawaited update per
     * document.
     */
    fun migrateUserAttempts(attemptList: List<Attempt>, realId: String) {
        for (attempt in attemptList) {
            if (attempt.id != null) {
                db.collection("All_Apps").document("Material_Engineering_Quiz").collection("Attempts")
                    .document(attempt.id!!).update("userId", realId)
            }
        }
    }

    /**
     * Mirrors fetchAttemptsToMigrate for the QuestionAttempts collection, with the same page size,
     * ordering and chaining.
     */
    fun fetchQuestionAttemptsToMigrate(anonymousId: String, realId: String) {
        val attemptsQuery =
            db.collection("All_Apps").document("Material_Engineering_Quiz").collection("QuestionAttempts")
                .whereEqualTo("userId", anonymousId).orderBy("createdAt", Query.Direction.ASCENDING)
        viewModelScope.launch {
            _isDataMigrating.value = ++runningMigrations > 0
            try {
                // Initial query to fetch the first 50 items
                val snapshot = attemptsQuery.limit(50).get().await()
                val initialList = snapshot.toObjects(QuestionAttempt::class.java)
                migrateUserQuestionAttempts(initialList, realId)
                if (initialList.size >= 50) {
                    loadMoreQuestionAttemptsToMigrate(
                        anonymousId,
                        realId,
                        attemptsQuery,
                        snapshot
                    ) // Continue loading more data
                }
                Log.e("InitialListCount", initialList.size.toString())
                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                _isDataMigrating.value = --runningMigrations > 0
            }
        }
    }

    /**
     * Works like loadMoreAttemptsToMigrate but reads QuestionAttempt objects and rewrites them
     * through migrateUserQuestionAttempts.
     */
    fun loadMoreQuestionAttemptsToMigrate(
        anonymousId: String,
        realId: String,
        query: Query,
        lastSnapshot: QuerySnapshot?
    ) {
        Log.e("Load", "Loading more items...")
        _isDataMigrating.value = ++runningMigrations > 0
        viewModelScope.launch {
            try {
                val nextQuery = lastSnapshot?.let { snapshot ->
                    query
                        .startAfter(snapshot.documents.last())
                        .limit(50)
                }
                if (nextQuery != null) {
                    val snapshot = nextQuery.get().await()
                    val newList = snapshot.toObjects(QuestionAttempt::class.java)
                    Log.e("NewListCount", newList.size.toString())
                    migrateUserQuestionAttempts(newList, realId)
                    if (newList.size >= 50) {
                        loadMoreQuestionAttemptsToMigrate(
                            anonymousId,
                            realId,
                            query,
                            snapshot
                        ) // Continue loading more items recursively
                    }
                }
            } catch (e: Exception) {
                Log.e("PreviousAttemptsViewModel", "Error loading more attempts", e)
            } finally {
                _isDataMigrating.value = --runningMigrations > 0
            }
        }
    }

    /**
     * Rewrites userId to realId on each question attempt that has an id; the updates are not
     * awaited.
     */
    fun migrateUserQuestionAttempts(attemptList: List<QuestionAttempt>, realId: String) {
        for (attempt in attemptList) {
            if (attempt.id != null) {
                db.collection("All_Apps").document("Material_Engineering_Quiz").collection("QuestionAttempts")
                    .document(attempt.id!!).update("userId", realId)
            }
        }
    }

    /**
     * Reads the anonymous user's stats in one query, with no paging, and passes them to
     * migrateUserStats. The documents under anonymousId are left in place.
     */
    fun fetchUserStatsToMigrate(anonymousId: String, realId: String) {
        val statsQuery = db.collection("All_Apps").document("Material_Engineering_Quiz").collection("All_User_Stats")
            .document(anonymousId).collection("AllStats")
            .orderBy("createdAt", Query.Direction.DESCENDING)
        viewModelScope.launch {
            _isDataMigrating.value = ++runningMigrations > 0
            try {
                val snapshot = statsQuery.get().await()
                val list = snapshot.toObjects(Stat::class.java)
                migrateUserStats(list, realId)
                Log.e("StatsListCount", list.size.toString())
                Log.e("HomeViewModelStatus", "Stats fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching Stats", e)
            } finally {
             _isDataMigrating.value = --runningMigrations > 0

            }
        }
    }

    /**
     * Copies each stat into realId's AllStats under its topicId, which every stat must carry. Only
     * after a copy succeeds is lastAttempt's userId changed to realId and written back, so the
     * first write still holds the anonymous ID inside lastAttempt.
     */
    fun migrateUserStats(statList: List<Stat>, realId: String) {
        val newStatRef =
            db.collection("All_Apps").document("Material_Engineering_Quiz").collection("All_User_Stats")
                .document(realId).collection("AllStats")

        for (stat in statList) {
            newStatRef.document(stat.topicId!!).set(stat).addOnSuccessListener {
                // The change mutates the Stat object from the list, and update then replaces only
                // the lastAttempt field of the new document.
                if (stat.lastAttempt != null) {
                    stat.lastAttempt!!.userId = realId
                    newStatRef.document(stat.topicId!!).update("lastAttempt", stat.lastAttempt)
                }
                Log.d("user_stat", "User Stat document created successfully")
            }
                .addOnFailureListener { e ->
                    Log.e(
                        "user_stat", "User Stat Error creating attempt document",
                        e
                    )
                }
        }
    }
}
