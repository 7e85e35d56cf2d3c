package com.lorlenor.materialengineering.profile

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.lorlenor.materialengineering.models.User
import com.lorlenor.materialengineering.models.UserManager
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.CollectionReference
import java.util.Date

/**
 * Links a Google sign-in to the current anonymous account, keeping its uid, then creates or
 * refreshes that uid's user document and marks sign-up complete.
 */
private suspend fun linkGoogleAccount(
    credentialManager: CredentialManager,
    context: Context,
    request: GetCredentialRequest,
    anonymousUser: FirebaseUser?,
    signInProgress: MutableState<Boolean>,
    auth: FirebaseAuth,
    userRef: CollectionReference,
    onValueChanged: (Boolean) -> Unit,
    signupCompleteInternal: MutableState<Boolean>
) {
    try {
        // Set true here but never reset to false on any path in this function.
        signInProgress.value = true
        val result = credentialManager.getCredential(context = context, request = request)
        val credential = result.credential

        val googleIdTokenCredential = GoogleIdTokenCredential
            .createFrom(credential.data)
        val googleIdToken = googleIdTokenCredential.idToken
        Log.i("TAG", "Google ID Token received")

        // Shown as soon as a token is read, before linking has succeeded; a later link failure is
        // only logged.
        Toast.makeText(context, "You are signed in", Toast.LENGTH_SHORT).show()

        // Create a GoogleAuthCredential
        val googleAuthCredential =
            GoogleAuthProvider.getCredential(googleIdToken, null)

        // Link the Google credential to the existing anonymous user
          anonymousUser?.linkWithCredential(googleAuthCredential)
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("HomeScreen", "Google account linked successfully")
                    // Create user document in the users collection
                    auth.currentUser?.let { firebaseUser ->
                        userRef.document(firebaseUser.uid).get()
                            .addOnSuccessListener { document ->
                                if (!document.exists()) {
                                    // User document does not exist, so create it
                                    val user = User(
                                        uid = firebaseUser.uid,
                                        userName = firebaseUser.displayName,
                                        userNameInput = firebaseUser.displayName,
                                        userEmail = firebaseUser.email,
                                        subscribed = false,
                                        appOpenCount = 0,
                                        paid = null,
                                        userDisToken = 100,
                                        type = "",
                                        updatedAt = Date(),
                                        createdAt = Date(),
                                        userDisplay = true,
                                        onboardin = true,
                                        onboardinPink = true
                                    )
                                    userRef.document(firebaseUser.uid).set(user)
                                        .addOnSuccessListener {
                                            Log.d(
                                                "HomeScreen",
                                                "User document created successfully"
                                            )
                                            // Completion is signalled only after the write
                                            // succeeds; on write failure the flags stay unchanged.
                                            signupCompleteInternal.value = true
                                            onValueChanged(true)
                                            UserManager.setUser(user)
                                        }
                                        .addOnFailureListener { e ->
                                            Log.e("HomeScreen", "Error creating user document", e)
                                        }
                                } else {
                                    Log.d("HomeScreen", "User document already exists")
                                    // Four separate writes that are not awaited; completion below
                                    // is signalled without waiting for them, and any one can fail
                                    // alone.
                                    userRef.document(firebaseUser.uid)
                                        .update("userEmail", firebaseUser.email)
                                    userRef.document(firebaseUser.uid)
                                        .update("updatedAt", Date())
                                    // Writes the field "name", while a new document stores the
                                    // name under userName.
                                    userRef.document(firebaseUser.uid)
                                        .update("name", firebaseUser.displayName)
                                    userRef.document(firebaseUser.uid)
                                        .update("type", "SignIn")
                                    // Unlike the new-user branch, UserManager is not updated here.
                                    signupCompleteInternal.value = true
                                    onValueChanged(true)
                                }
                            }
                            .addOnFailureListener { e ->
                                Log.e("HomeScreen", "Error checking for existing user", e)
                            }
                    }

                } else {
                    Log.e("HomeScreen", "Google account linking failed", task.exception)
                }
            }
    } catch (e: GetCredentialException) {
        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        Log.e("GetCredentialException", e.message.toString())
    } catch (e: GoogleIdTokenParsingException) {
        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        Log.e("GoogleIdTokenParsingException", e.message.toString())
    }
}

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun hideBottomSheet(bottomSheetState: SheetState) {
    bottomSheetState.hide()
}
