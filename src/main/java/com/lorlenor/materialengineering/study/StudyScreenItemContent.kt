/*
 * Draws one row of the study list and charges 25 coins before a "topic" row opens its detail
 * screen. A tap checks the in-memory user's balance and, if it is too low, shows the coins dialog
 * through the state holders passed in. Otherwise it lowers the local balance at once, marks the
 * topic as debiting in the shared map keyed by topic id, and launches a coroutine that writes the
 * new balance to the user's Firestore document. On success it stamps the debit, clears the mark
 * and starts TopicStudyDetailActivity. Each failure path adds the 25 coins back locally and clears
 * the mark.
 */
package com.lorlenor.materialengineering.study

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.composables.ChapterListItem
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * index must be a valid position in items; an out-of-range index throws before anything is drawn.
 */
@Composable
fun LazyItemScope.StudyScreenItemContent(
    items: List<Topic>,
    debitingCoinsMap: MutableState<Map<String, Boolean>>,
    coroutineScope: CoroutineScope,
    context: Context,
    selectedTopicState: MutableState<Topic?>,
    coinsDialogTitleState: MutableIntState,
    coinsDialogMessageState: MutableIntState,
    showCoinsDialogState: MutableState<Boolean>,
    index: Int
) {
    val topic = items[index]
    // Rows of any other type go to ChapterListItem and are never charged here.
    if (topic.type == "topic") {
        StudyTopicListItem(
            topic = topic,
            debitingCoinsMap = debitingCoinsMap.value,
            onTopicClick = {
                Log.e("Study", "Row item clicked")
                // A debit already under way for this topic is not started again.
                if (debitingCoinsMap.value[topic.id] == true) return@StudyTopicListItem
                selectedTopicState.value = topic
                if ((UserManager.user?.coins ?: 0) < 25) {
                    // A null user counts as zero coins, so it also ends up here; 24 coins shows
                    // the dialog, 25 passes.
                    Log.e("Coins", "We don't have enough coins")
                    coinsDialogTitleState.intValue = R.string.more_coins
                    coinsDialogMessageState.intValue = R.string.out_of_coins
                    // Both resource ids are set before the flag, so the dialog never shows with
                    // stale text.
                    showCoinsDialogState.value = true
                    return@StudyTopicListItem
                }
                UserManager.user?.let {
                    // Example: 40 coins gives 15, which is applied locally before the server
                    // write; each failure path adds the 25 back.
                    val updatedCoins = it.coins - 25
                    it.coins = updatedCoins
                    UserManager.user = it
                    // Marked before the coroutine runs, so a second quick tap is ignored.
                    debitingCoinsMap.value = debitingCoinsMap.value.toMutableMap().apply {
                        this[topic.id] = true
                    }
                    // The coroutine only starts the write. Firestore reports its result through
                    // the listeners, so the try below catches only errors thrown while setting it
                    // up.
                    coroutineScope.launch {
                        val db = FirebaseFirestore.getInstance()
                        Firebase.auth.currentUser
                        val usersCollection = db.collection("All_Apps")
                            .document("Material_Engineering_Quiz")
                            .collection("AllUsers")
                        // With no signed-in user uid is null, and the !! below throws into the
                        // catch, which refunds.
                        val uid = Firebase.auth.currentUser?.uid
                        try {
                            val userDocument = usersCollection.document(uid!!)
                            // The new balance is written as an absolute value, replacing whatever
                            // the document held.
                            userDocument
                                .update("coins", updatedCoins)
                                .addOnSuccessListener {
                                    Log.e("CoinsUpdated", "Coins updated successfully")
                                    // The debit is stamped only once the coins are written.
                                    userDocument.update("lastDebitedAt", Date())
                                    // Each change builds a new map so the MutableState gets a
                                    // different value and recomposes; editing the old map in place
                                    // would not notify it.
                                    debitingCoinsMap.value =
                                        debitingCoinsMap.value.toMutableMap().apply {
                                            this[topic.id] = false
                                        }
                                    val intent =
                                        Intent(
                                            context,
                                            TopicStudyDetailActivity::class.java
                                        )
                                    // The extra is whichever topic the state holds when the write
                                    // succeeds.
                                    intent.putExtra("selectedTopic", selectedTopicState.value)
                                    context.startActivity(
                                        intent,
                                    )
                                }
                                .addOnFailureListener {
                                    Log.e("CoinsUpdated", "Coins updae Faile with", it)
                                    // Adds back the 25 coins taken locally before the write.
                                    UserManager.user?.let { user -> user.coins += 25 }
                                    debitingCoinsMap.value =
                                        debitingCoinsMap.value.toMutableMap().apply {
                                            this[topic.id] = false
                                        }
                                }
                        } catch (e: Exception) {
                            Log.e("UserRepository", "Error fetching user", e)
                            UserManager.user?.let { user -> user.coins += 25 }
                            Toast.makeText(context, "Error fetching user", Toast.LENGTH_SHORT).show()
                            debitingCoinsMap.value =
                                debitingCoinsMap.value.toMutableMap().apply {
                                    this[topic.id] = false
                                }
                        }
                    }
                } ?: kotlin.run {
                    // Runs only when the user is null at this point, since let otherwise returns
                    // the launched Job, which is never null.
                    Toast.makeText(
                        context,
                        "User is null",
                        Toast.LENGTH_SHORT
                    ).show()
                    debitingCoinsMap.value =
                        debitingCoinsMap.value.toMutableMap().apply {
                            put(topic.id, false)
                        }
                }
            }
        )
    } else {
        ChapterListItem(topic)
    }
}
