/*
 * Writes a user's new coin balance to Firestore and, only after that write succeeds, opens the
 * answer details screen for the given attempt. The caller's debitingCoins flag is raised for the
 * whole round trip and lowered on success, on failure and on exception. On failure or exception
 * the local UserManager balance gets 5 coins back.
 */
package com.lorlenor.materialengineering.composables

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.compose.runtime.MutableState

import com.lorlenor.materialengineering.gameplay.AnswerDetailsActivity
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.UserManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

import java.util.Date

internal suspend fun debitCoins(
    debitingCoins: MutableState<Boolean>,
    newCoins: Int,
    context: Context,
    questionAttempt: QuestionAttempt
) {
    // Raised before any work so the caller can show progress. Each exit path below lowers it
    // again.
    debitingCoins.value = true
    val db = FirebaseFirestore.getInstance()
    val auth: FirebaseAuth = Firebase.auth
    val currentUser = auth.currentUser
    // Each user's document lives under All_Apps/Material_Engineering_Quiz/AllUsers, keyed by their
    // auth uid.
    val userRef = db.collection("All_Apps")
        .document("Material_Engineering_Quiz")
        .collection("AllUsers")
    try {
        // With no signed-in user, the !! throws here, and the catch block gives the 5 coins back.
        val documentRef = userRef.document(auth.currentUser?.uid!!)
        // The result arrives through the listeners, so this function returns before the write
        // finishes.
        documentRef.update(
            "coins",
            newCoins
        ).addOnSuccessListener {
            // The debit is stamped only once the coins are written.
            documentRef.update(
                "lastDebitedAt",
                Date()
            )
            // The timestamp write is not awaited, so navigation goes ahead whatever its outcome.
            Log.e("CoinsUpdated", "Coins updated successfully")
            debitingCoins.value = false
            // The question travels to AnswerDetailsActivity as the "selectedQuestion" extra.
            val intent = Intent(context, AnswerDetailsActivity::class.java)
            intent.putExtra("selectedQuestion", questionAttempt.question)
            context.startActivity(intent)
        }.addOnFailureListener {
            Log.e("CoinsUpdated", "Coins updae Faile with", it)
            // Gives back the 5 coins the Details button took from the local balance.
            UserManager.user?.let { user -> user.coins += 5 }
            debitingCoins.value = false
        }
    } catch (e: Exception) {
        Log.e("UserRepository", "Error fetching user", e)
        UserManager.user?.let { user -> user.coins += 5 }
        debitingCoins.value = false
    }
}
