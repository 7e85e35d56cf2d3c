/*
 * Makes sure a Firestore users document exists for a signed-in Firebase user, keyed by its uid,
 * writing one only when a lookup finds none and reporting the outcome as a UserCreationState.
 */
package com.lorlenor.materialengineering.models

import android.util.Log
import com.lorlenor.materialengineering.UserCreationState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.tasks.await

class AppRepository  @Inject constructor(
    private val db: FirebaseFirestore,

    ) {
    suspend fun createUser(user: FirebaseUser): UserCreationState {
        return try {
            // Reading first leaves an existing document untouched, so repeated calls for the same
            // user return Success without writing.
            val userDoc = db.collection("users").document(user.uid).get().await()
            if (userDoc.exists()) {
                Log.d("UserRepository", "User document already exists")
                UserCreationState.Success
            } else {
                // Both name and userName take displayName, and both timestamps are set at
                // creation.
                db.collection("users").document(user.uid)
                    .set(
                        User(
                            id = user.uid,
                            name = user.displayName,
                            userName = user.displayName,
                            userEmail = user.email,
                            createdAt = Date(),
                            updatedAt = Date()
                        )
                    )
                    .await()
                Log.d("UserRepository", "User document created successfully")
                UserCreationState.Success
            }
        } catch (e: Exception) {
            // Any exception from the read or the write is returned as Failure instead of being
            // thrown.
            Log.e("UserRepository", "Error creating user document", e)
            UserCreationState.Failure(e)
        }
    }

}
