/*
 * Writes a new coin total for the signed-in user to Firestore and tracks the write through two
 * MutableState flags. debitingCoins is raised at once and lowered on every outcome, while
 * showQuizAnswers is raised only after a successful write.
 */
package com.lorlenor.materialengineering.history

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.lorlenor.materialengineering.models.UserManager
import java.util.Date

internal fun updateCoins(debitingCoins: MutableState<Boolean>, newCoins: Int, showQuizAnswers: MutableState<Boolean>){
    debitingCoins.value = true
    val firestore = FirebaseFirestore.getInstance()
     val auth = Firebase.auth
    val currentUser = auth.currentUser
    val usersCollection =  firestore.collection("All_Apps").document("Material_Engineering_Quiz").collection("AllUsers")

    val currentUserId = auth.currentUser?.uid
    // The try only covers synchronous errors such as a missing user id; a rejected write arrives
    // later through the failure listener instead.
    try {
            // A missing user fails here and is logged below
            usersCollection.document(currentUserId!!).update("coins", newCoins)
                .addOnSuccessListener {
                    // The debit is stamped only once the coins are written.
                    usersCollection.document(currentUserId).update("lastDebitedAt", Date())
                    Log.e("CoinsUpdated", "Coins updated successfully")
                    debitingCoins.value = false
                    // Set only after the coins update succeeds, so the answers stay hidden on any
                    // failure.
                    showQuizAnswers.value = true
                }.addOnFailureListener { e -> Log.e("CoinsUpdated", "Coins updae Faile with", e)
                // Gives back the 15 coins the review button took from the local balance.
                UserManager.user?.let { user -> user.coins += 15 }
                debitingCoins.value = false }
    } catch (e: Exception) {
        Log.e("UserRepository", "Error fetching user", e)
        UserManager.user?.let { user -> user.coins += 15 }
        debitingCoins.value = false
    }

}
