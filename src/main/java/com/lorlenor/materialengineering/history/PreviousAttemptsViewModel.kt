/*
 * Loads the signed-in user's quiz attempts and per-topic stats from Firestore, and exposes each
 * list and its loading state as StateFlows. Attempts arrive in pages of 25. fetchAttempts and
 * refreshAttempts replace the list and store the page snapshot, and loadMoreAttempts continues
 * after that snapshot's last document until a short page clears hasMoreData. The order of every
 * attempt query comes from getQuery, which reads the sort preference on each call. fetchTopicStats
 * runs one accuracy-band query at a time through statsJob, and each new call cancels the one
 * before it.
 */
package com.lorlenor.materialengineering.history

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.Stat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PreviousAttemptsViewModel(application: Application, private val prefs: Prefs) :
    AndroidViewModel(application) {
    val auth: FirebaseAuth = Firebase.auth
    /**
     * The user and uid are read once, when the ViewModel is built, so every query made later uses
     * the account that was signed in at that moment.
     */
    val firebaseUser: FirebaseUser? = auth.currentUser
    /**
     * Stays true until a page comes back with fewer than 25 items. A full page of 25 leaves it
     * true and a page of 24 sets it false, so exactly 25 attempts in total cost one extra, empty
     * request before paging stops.
     */
    private var hasMoreData = true

    private val _attempts = MutableStateFlow<List<Attempt>>(emptyList())
    val attempts: StateFlow<List<Attempt>> = _attempts

    private val _isAttemptsLoading = MutableStateFlow(false)
    val isAttemptsLoading: StateFlow<Boolean> = _isAttemptsLoading

    private val _isAttemptsLoadingDone = MutableStateFlow(false)
    val isAttemptsLoadingDone: StateFlow<Boolean> = _isAttemptsLoadingDone

    private val _isRefreshAttemptsLoading = MutableStateFlow(false)
    val isRefreshAttemptsLoading: StateFlow<Boolean> = _isRefreshAttemptsLoading

    private val _stats = MutableStateFlow<List<Stat>>(emptyList())
    val stats: StateFlow<List<Stat>> = _stats

    private val _isStatsLoading = MutableStateFlow(false)
    val isStatsLoading: StateFlow<Boolean> = _isStatsLoading

    private val _isStatsLoadingDone = MutableStateFlow(false)
    val isStatsLoadingDone: StateFlow<Boolean> = _isStatsLoadingDone

    private val _isRefreshStateLoading = MutableStateFlow(false)
    val isRefreshStateLoading: StateFlow<Boolean> = _isRefreshStateLoading

    /**
     * Holds the whole last page fetched, not one document, and loadMoreAttempts takes its final
     * document as the cursor. An empty page also sets hasMoreData false, so loadMoreAttempts stops
     * at its guard before it can read documents.last() of an empty snapshot.
     */
    private var lastDocumentSnapshot: QuerySnapshot? = null
    /**
     * Set before the coroutine starts, so a second call that arrives while a page is in flight
     * returns at the guard instead of asking for the same page twice.
     */
    private var isLoadingMore = false
    /**
     * Only the stats request keeps its Job; attempt requests are neither tracked nor cancelled.
     */
    private var statsJob: Job? = null
    val userId = auth.currentUser?.uid
    val db = FirebaseFirestore.getInstance()


    init {
        Log.e("CurrentStat", "Init")
        val query = db.collection("All_Apps")
            .document("Material_Engineering_Quiz")
            .collection("Attempts")
            .whereEqualTo("userId", userId)
            .whereEqualTo("active", true)
            .orderBy("createdAt", Query.Direction.DESCENDING)
        // Anonymous or signed-out users get no automatic first load. Their attempts stay empty and
        // done stays false until something calls fetchAttempts or refreshAttempts.
        if (firebaseUser != null && !firebaseUser.isAnonymous) fetchAttempts()
    }

    fun fetchAttempts() {
        viewModelScope.launch {
            try {
                _isAttemptsLoading.value = true
                // The done flag is false while the request runs and turns true only once it has
                // succeeded, so a failed load does not show the no-attempts message.
                _isAttemptsLoadingDone.value = !_isAttemptsLoading.value
                // getQuery reads the sort preference at this moment, so a changed sort takes
                // effect on the next fetch or refresh, and both of those restart from the first
                // page.
                val querySnap = getQuery().limit(25L).get().await()
                val dataList = querySnap.toObjects(Attempt::class.java)
                _attempts.value = dataList
                // Replacing the snapshot moves the paging cursor back to the end of this first
                // page.
                lastDocumentSnapshot = querySnap
                hasMoreData = dataList.size >= 25
                _isAttemptsLoadingDone.value = true
                Log.e("InitialListCount", dataList.size.toString())
                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                _isAttemptsLoading.value = false
            }

        }
    }

    /**
     * Reloads the first page under its own indicator flag. It leaves isAttemptsLoading and the
     * current list alone until the new page arrives, so the list stays on screen during a pull to
     * refresh.
     */
    fun refreshAttempts() {
        viewModelScope.launch {
            try {
                _isRefreshAttemptsLoading.value = true
                val querySnap = getQuery().limit(25L).get().await()
                val dataList = querySnap.toObjects(Attempt::class.java)
                _attempts.value = dataList
                lastDocumentSnapshot = querySnap
                hasMoreData = dataList.size >= 25
                // A refresh that succeeds after a failed first load also ends it.
                _isAttemptsLoadingDone.value = true
                Log.e("InitialListCount", dataList.size.toString())
                Log.e("HomeViewModelStatus", "Items fetching gone good")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching items", e)
            } finally {
                _isRefreshAttemptsLoading.value = false
            }

        }
    }

    fun loadMoreAttempts() {
        Log.e("Load", "Loading more items...")
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        viewModelScope.launch {
            try {
                // This is null only when no first page has loaded yet. The call then ends without
                // a request, and the finally block still clears isLoadingMore.
                if (lastDocumentSnapshot != null) {
                    // The query is rebuilt here, so the next page follows the cursor under
                    // whatever sort preference is current at this call.
                    val query = getQuery().startAfter(lastDocumentSnapshot!!.documents.last())
                        .limit(25)
                    val querySnapshot = query.get().await()
                    val data =
                        querySnapshot.toObjects(Attempt::class.java)
                    // List plus builds a new list and assigns it, so collectors of attempts see a
                    // changed value rather than a list mutated in place.
                    _attempts.value += data
                    Log.e("NewListCount", _attempts.value.size.toString())
                    lastDocumentSnapshot = querySnapshot
                    hasMoreData = data.size >= 25
                } else return@launch
            } catch (e: Exception) {
                Log.e("PreviousAttemptsViewModel", "Error loading more attempts", e)
            } finally {
                // Runs after success, failure and the early return alike, so the guard in
                // loadMoreAttempts never stays closed.
                isLoadingMore = false
            }
        }
    }

    /**
     * Every branch filters the same Attempts collection by userId and active, and the branches
     * differ only in their orderBy field and direction. DATE_DOWN sorts createdAt oldest first.
     * SCORE_UP and SCORE_DOWN sort accuraccy highest first and lowest first. TIME_SHORT and
     * TIME_LONG sort timeTaken shortest first and longest first. Any other value, including null,
     * sorts newest first.
     */
    private fun getQuery(): Query {
        //Change the order of lists based on user preference
        return when {
            prefs.userSortType == "DATE_DOWN" -> {
                db.collection("All_Apps")
                    .document("Material_Engineering_Quiz")
                    .collection("Attempts")
                    .whereEqualTo("userId", userId)
                    .whereEqualTo("active", true)
                    .orderBy("createdAt", Query.Direction.ASCENDING)
            }

            prefs.userSortType == "SCORE_UP" ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("Attempts")
                .whereEqualTo("userId", userId)
                .whereEqualTo("active", true)
                .orderBy("accuraccy", Query.Direction.DESCENDING)

            prefs.userSortType == "SCORE_DOWN" ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("Attempts")
                .whereEqualTo("userId", userId)
                .whereEqualTo("active", true)
                .orderBy("accuraccy", Query.Direction.ASCENDING)


            prefs.userSortType == "TIME_SHORT" ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("Attempts")
                .whereEqualTo("userId", userId)
                .whereEqualTo("active", true)
                .orderBy("timeTaken", Query.Direction.ASCENDING)

            prefs.userSortType == "TIME_LONG" -> db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("Attempts")
                .whereEqualTo("userId", userId)
                .whereEqualTo("active", true)
                .orderBy("timeTaken", Query.Direction.DESCENDING)

            else ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("Attempts")
                .whereEqualTo("userId", userId)
                .whereEqualTo("active", true)
                .orderBy("createdAt", Query.Direction.DESCENDING)
        }
    }


    /**
     * selectedQuery picks an accuracy band. 1 is 80 and above, 2 is above 50 and below 80, 3 is
     * above 25 up to 50, and 4 is 25 and below, so the bands meet without gaps (50 falls in 3, as
     * in getAccuracyColor). Any other value returns every stat. Results are always sorted by
     * accuracy, highest first.
     */
    fun fetchTopicStats(selectedQuery: Int) {
        // A newer band replaces a request still running, so its late answer cannot overwrite it.
        statsJob?.cancel()
        // The new Job is stored before it runs, so the next call can cancel it.
        statsJob = viewModelScope.launch {
            try {
                _isStatsLoading.value = true
                _isStatsLoadingDone.value = !_isStatsLoading.value
                // Unlike attempts, stats come in a single request with no page limit.
                val statsQuerySnap = getStatsQuery(selectedQuery).get().await()
                val dataStatsList = statsQuerySnap.toObjects(Stat::class.java)
                // The whole list is replaced, so rows from the previous band never mix with the
                // new one.
                _stats.value = dataStatsList
                // Done marks a fetch that succeeded, so a failed one does not show the no-stats message.
                _isStatsLoadingDone.value = true
                Log.e("TopicsStats", "TopicsStats fetching gone good")
            } catch (e: Exception) {
                Log.e("TopicsStats", "Error fetching TopicsStats", e)
            } finally {
                // A cancelled request leaves the flags to the one that replaced it.
                if (isActive) {
                    // Only the loading flag is reset here, so done stays false after a failed
                    // fetch.
                    _isStatsLoading.value = false
                }
            }
        }
    }

    /**
     * Each band reads the user's AllStats subcollection. With no signed-in user, the document id
     * falls back to the literal shown, and that document's subcollection is read instead. Worked
     * values: 80 lands in band 1, 79.9 in 2, 50 in 3, 25.1 in 3 and 25 in 4.
     */
    private fun getStatsQuery(selectedQuery: Int): Query {
        //Filter the stats by accuracy range for the selected option
        return when (selectedQuery) {
            1 ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("All_User_Stats")
                .document(userId?:"nothing")
                .collection("AllStats")
                .whereGreaterThanOrEqualTo("currentAverageAccuracy", 80)
                .orderBy("currentAverageAccuracy", Query.Direction.DESCENDING)
            2 ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("All_User_Stats")
                .document(userId?:"nothing")
                .collection("AllStats")
                .whereGreaterThan("currentAverageAccuracy", 50)
                .whereLessThan("currentAverageAccuracy", 80)
                .orderBy("currentAverageAccuracy", Query.Direction.DESCENDING)
            3 ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("All_User_Stats")
                .document(userId?:"nothing")
                .collection("AllStats")
                .whereGreaterThan("currentAverageAccuracy", 25)
                .whereLessThanOrEqualTo("currentAverageAccuracy", 50)
                .orderBy("currentAverageAccuracy", Query.Direction.DESCENDING)
            4 -> db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("All_User_Stats")
                .document(userId?:"nothing")
                .collection("AllStats")
                .whereLessThanOrEqualTo("currentAverageAccuracy", 25)
                .orderBy("currentAverageAccuracy", Query.Direction.DESCENDING)
            else ->  db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("All_User_Stats")
                .document(userId?:"nothing")
                .collection("AllStats")
                .orderBy("currentAverageAccuracy", Query.Direction.DESCENDING)
        }

    }
}
