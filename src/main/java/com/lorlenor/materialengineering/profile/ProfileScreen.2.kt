package com.lorlenor.materialengineering.profile

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlenor.materialengineering.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.util.UUID

@Composable
fun GoogleSignInButton(
    model: ProfileViewModel = viewModel(),
    onValueChanged: (Boolean) -> Unit
){

    val fireStore = FirebaseFirestore
        .getInstance() // Get a reference to the Firestore instance

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isSignInProgress = remember {
        mutableStateOf(false)
    }
    var isSignupComplete = remember {
        mutableStateOf(false)
    }
    var auth = Firebase.auth
    val userCollection = fireStore.collection("All_Apps")
        .document("Material_Engineering_Quiz").collection("AllUsers")

    // Builds a fresh nonce on every click. The UUID string is hashed with SHA-256 and hex-encoded:
    // 32 digest bytes become 64 lowercase hex characters, and that hashed value is what goes into
    // the Google ID request. The later setFilterByAuthorizedAccounts(false) replaces the earlier
    // true, so every account on the device is offered, not only those already authorized.
    val loginFunction = {

        val user = auth.currentUser

        Log.e("BTAG","Signin button was clicked")
        val credentialManager = CredentialManager.create(context)
        val ranNonce: String = UUID.randomUUID().toString()
        val bytes: ByteArray = ranNonce.toByteArray()
        val md: MessageDigest = MessageDigest.getInstance("SHA-256")
        val digest: ByteArray = md.digest(bytes)
        val hashedNonce: String = digest.fold("") { str, it -> str + "%02x".format(it) }
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true)
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .setNonce(hashedNonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        scope.launch {
          // Anything thrown while the credential is fetched or parsed lands in the two catch
          // blocks below and is reported as a toast.
          try {
            // Suspends until the system credential sheet returns. A user who dismisses it raises
            // GetCredentialCancellationException.
            val result = credentialManager.getCredential(
                context = context,
                request = request
            )

              val credential = result.credential
              // Reads the Google ID token from the returned credential's data bundle.
              val googleIdTokenCredential = GoogleIdTokenCredential
                  .createFrom(credential.data)
              val googleIdToken = googleIdTokenCredential.idToken
              // The access token is passed as null because Firebase needs only the ID token to
              // build a Google credential.
              val firebaseCredential = GoogleAuthProvider.getCredential(googleIdToken, null)

              // The completion listener fires on the main thread, so toasts and Compose state can
              // be touched directly inside it.
              auth.signInWithCredential(firebaseCredential)
                  .addOnCompleteListener{ task ->
                      if (task.isSuccessful()) {
                          // Sign in success, update UI with the signed-in user's information
                          isSignInProgress.value = false
                          // Holds the single field written to the user's document, keyed "userId".
                          var userId: HashMap<String, String?> = HashMap()
                          userId["userId"] = user?.uid

                          // One document per user, keyed by uid, under
                          // All_Apps/Material_Engineering_Quiz/AllUsers.
                          userCollection.document(user!!.uid).get()
                              .addOnSuccessListener { querySnapshot ->

                                  if (querySnapshot.get("userId").toString() == user.uid) {
                                      // A stored userId equal to the uid means this account was
                                      // already registered.
                                      Toast.makeText(
                                          context,
                                          "User Already Logged In!",
                                          Toast.LENGTH_SHORT
                                      ).show()

                                      onValueChanged(true)
                                      // Returns only from this success listener, so nothing else
                                      // runs for a known user.
                                      return@addOnSuccessListener
                                  } else {
                                      // Merging keeps any other fields already in the document and
                                      // only adds or overwrites userId.
                                      userCollection.document(user.uid)
                                          .set(userId, SetOptions.merge())
                                          .addOnCompleteListener { enc ->

                                              if (enc.isSuccessful) {
                                                  // This branch sets the sign-up flag but does not
                                                  // call onValueChanged.
                                                  isSignupComplete.value = true
                                              }
                                          }
                                  }
                              }
                              .addOnFailureListener { es ->

                                  userCollection.document(user!!.uid).set(userId)
                                      .addOnCompleteListener { enc ->

                                          if (enc.isSuccessful) {

                                              // Reports success to the caller only after the write
                                              // has finished successfully.
                                              onValueChanged(true)
                                              Toast.makeText(
                                                  context,
                                                  "Google SignUp Success!",
                                                  Toast.LENGTH_SHORT
                                              ).show()

                                          } else {
                                              Toast.makeText(
                                                  context,
                                                  "Google SignUp Failed!",
                                                  Toast.LENGTH_SHORT
                                              ).show()

                                          }
                                      }
                                      .addOnFailureListener {
                                          // Shows the message of the original read failure, not
                                          // the message of this write failure.
                                          Toast.makeText(
                                              context,
                                              "${es.message}",
                                              Toast.LENGTH_SHORT
                                          ).show()

                                      }
                              }
                      } else {
                          Log.e("BTAG","signInWithCredential:failure")
                          Toast.makeText(
                              context,
                              "Google SignUp Failed!",
                              Toast.LENGTH_SHORT
                          ).show()

                         // Clears the spinner flag so the button returns to its idle look.
                         isSignInProgress.value =false
                      }
                  }

          }catch (e: GetCredentialCancellationException){

              // A cancelled sheet is caught here before the general handler, so the toast shows
              // the system's own message.
              Toast.makeText(context,e.localizedMessage,Toast.LENGTH_LONG).show()
          } catch (e: Exception){

             //when the intent is aborted
              Toast.makeText(context,"Sign Up Cancelled",Toast.LENGTH_LONG).show()
          }
        }
    }

    // Colours follow the system theme: dark mode gives a black container with white content, light
    // mode the reverse.
    ElevatedButton(onClick = loginFunction,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isSystemInDarkTheme()) colorResource(R.color.black_all_color)
            else colorResource(R.color.white_all_color),
             contentColor = if (isSystemInDarkTheme()) colorResource(R.color.white_all_color)
             else colorResource(R.color.black_all_color),
         )
    ) {

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(R.drawable.google_icon),
                contentDescription = "Search Icon",
                modifier = Modifier
                    .size(30.dp)
                    .padding(end = 4.dp)
            )

            Text(
                text = stringResource(R.string.signup_with_google_str),
                modifier = Modifier
                    .padding(vertical = 4.dp, horizontal = 4.dp),
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                fontSize = 16.sp
            )

            // The spinner sits beside the label only while the progress flag is true; it is
            // recomposed whenever that state changes.
            if (isSignInProgress.value)
            {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(26.dp),
                    color =  if (isSystemInDarkTheme()) colorResource(R.color.app_yellow_color_dark)
                    else colorResource(R.color.app_yellow_color_light)
                )

            }
        }

    }
}
