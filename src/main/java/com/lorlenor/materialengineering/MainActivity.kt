/*
 * Shows a launch screen while it signs the user in anonymously with Firebase Auth, makes sure a
 * Firestore user document exists for that account, and then opens HomeActivity. onCreate builds
 * the Compose UI, and MainContentView's one-time effect either navigates at once for an existing
 * session or calls signInAnonymous. The asynchronous callbacks of signInAnonymous lead either to
 * navigateToHome or to the error callback, which sets the showDialog state held in onCreate. auth
 * must be assigned in onCreate before onStart or the composable effect read it, and both of those
 * places check for an existing session.
 */
package com.lorlenor.materialengineering

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.composables.ProgressIndicator
import com.lorlenor.materialengineering.models.User
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.ui.theme.AppTheme
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date

class MainActivity : ComponentActivity() {

    /**
     * Only the auth sign-in log lines use this tag; the Firestore steps in signInAnonymous log
     * under "HomeScreen" instead.
     */
    val TAG = "SignIn"

    /**
     * Assigned in onCreate; reading it earlier would throw UninitializedPropertyAccessException,
     * which is why onStart and the composable effect can rely on it.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize Firebase Auth
        auth = Firebase.auth
        enableEdgeToEdge()
        setContent {
            PowerElectronicsTheme {
                // The flag is remembered here, above the Scaffold, so the error callback handed to
                // MainContentView and the dialog drawn below share one state; setting it to true
                // recomposes and shows the dialog.
                var showDialog by remember { mutableStateOf(false) }
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    MainContentView(
                        name = "Sam Example",
                        modifier = Modifier.padding(innerPadding),
                        onShowSignInErrorDialog = {
                            // Show a dialog or message to the user informing them of the sign-in failure
                            showDialog = true
                        },
                        onNavigateToHome = { navigateToHome() }
                    )
                }
                // Drawn outside the Scaffold content. Each dismiss path calls the lambda, which
                // clears the flag and removes the dialog; no path starts a new sign-in.
                if (showDialog) {
                    showDialog {
                        // Handle the dismiss action
                        showDialog = false
                    }
                }
            }
        }
    }

    // Check if user is signed in (non-null) and navigate to the home screen.
    override fun onStart() {
        super.onStart()
        // onStart runs after onCreate, so auth is set. A session kept from an earlier launch skips
        // straight to the home screen.
        val currentUser = auth.currentUser
        if (currentUser != null) {
            navigateToHome()
        }
    }

    /**
     * Signs in anonymously and triggers callbacks on success/failure.
     */
    private fun signInAnonymous(
        onShowSignInErrorDialog: () -> Unit,
        onNavigateToHome: () -> Unit
    ) {
        // The user documents live at All_Apps/Material_Engineering_Quiz/AllUsers, and each one is
        // keyed by the Firebase uid.
        val firestore = FirebaseFirestore.getInstance()
        val userCollectionRef = firestore
            .collection("All_Apps")
            .document("Material_Engineering_Quiz")
            .collection("AllUsers")

        // Passing the activity scopes the listener to it, so the Tasks API removes the listener
        // when the activity stops.
        auth.signInAnonymously()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInAnonymously:success")
                    // The account is read again after success instead of from the task result; the
                    // same object is later handed to updateUI.
                    val user = auth.currentUser
                    // If no user is present even though the task succeeded, the listener returns
                    // without navigating or raising the error dialog, so the screen stays on the
                    // progress indicator.
                    val uid = user?.uid ?: return@addOnCompleteListener

                    // Check if the user document already exists
                    userCollectionRef.document(uid)
                        .get()
                        .addOnSuccessListener { docSnapshot ->
                            if (!docSnapshot.exists()) {
                                // Document does not exist, create it
                                val newUser = User(
                                    uid,
                                    null,
                                    null,
                                    null,
                                    false,
                                    0,
                                    "Anonymous",
                                    100,
                                    "",
                                    Date(),
                                    Date(),
                                    null
                                )

                                // The write happens only when no document exists for this uid, so
                                // a returning user's stored record is never overwritten. The new
                                // User is set on UserManager only after Firestore confirms the
                                // write.
                                userCollectionRef
                                    .document(uid)
                                    .set(newUser)
                                    .addOnSuccessListener {
                                        // Logging here uses the "HomeScreen" tag instead of TAG,
                                        // so these lines appear under a different filter.
                                        Log.d("HomeScreen", "User document created successfully")
                                        UserManager.user = newUser
                                        updateUI(user, onNavigateToHome)
                                    }
                                    .addOnFailureListener { e ->
                                        Log.e("HomeScreen", "Error creating user document", e)
                                        // A failed document write raises the dialog even though
                                        // the auth sign-in itself succeeded.
                                        onShowSignInErrorDialog()
                                    }
                            } else {
                                // Document already exists
                                Log.d("HomeScreen", "User document already exists")
                                // In this branch the existing document is not read into
                                // UserManager.user; the code only navigates.
                                updateUI(user, onNavigateToHome)
                            }
                        }
                        .addOnFailureListener { e ->
                            Log.e("HomeScreen", "Error checking for existing user", e)
                            // A failed existence check also blocks navigation, so the user sees
                            // the error dialog instead of the home screen.
                            onShowSignInErrorDialog()
                        }

                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInAnonymously:failure", task.exception)
                    // Only an auth failure also shows a toast; Firestore failures go straight to
                    // the dialog.
                    Toast.makeText(baseContext, "Authentication failed.", Toast.LENGTH_SHORT).show()
                    // The callback sets the dialog flag held in onCreate.
                    onShowSignInErrorDialog()
                }
            }
    }

    /**
     * Calls navigate to home if [user] is not null
     */
    private fun updateUI(user: FirebaseUser?, onNavigateToHome: () -> Unit) {
        // A null user leads to no navigation and no error.
        if (user != null) {
            onNavigateToHome()
        }
    }

    /**
     * Navigates to the HomeActivity and finishes the current activity
     */
    fun navigateToHome() {
        // HomeActivity is started explicitly by class.
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // Finishing removes this launch screen from the back stack, so pressing back on the home
        // screen does not return here or run sign-in again.
        finish() // Finish the current activity
    }

    /**
     * Builds the sign-in error dialog. Whether the user taps outside, presses back, or taps either
     * button, the only effect is onDismiss.
     */
    @Composable
    fun showDialog(onDismiss: () -> Unit) {
        val alertDialogShape = RoundedCornerShape(20.dp)
        // The dialog corners use a 20 dp radius. The confirm button is a filled pill with a 50 dp
        // radius, and the dismiss button is an outlined pill at 50 percent.
        AlertDialog(
            onDismissRequest = { onDismiss() },
            confirmButton = {
                Button(
                    onClick = { onDismiss() },
                    modifier = Modifier
                        .padding(horizontal = 5.dp, vertical = 10.dp),
                    shape = RoundedCornerShape(50.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.main_blue_color),
                        contentColor = AppTheme.colorScheme.whiteAllColor
                    )
                ) {
                    // The label color is set here on the Text itself, which takes precedence over
                    // the contentColor given by the button colors.
                    Text(
                        text = stringResource(R.string.try_again_str),
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                        color = colorResource(R.color.white_all_color),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        ),
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { onDismiss() },
                    modifier = Modifier
                        .padding(horizontal = 5.dp, vertical = 10.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = AppTheme.colorScheme.mainBlueColor
                    ),
                    border = BorderStroke(1.dp, colorResource(R.color.main_blue_color))
                ) {
                    // The label repeats the main blue of the border so the outlined button reads
                    // as one color.
                    Text(
                        text = stringResource(R.string.close_str),
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                        color = colorResource(R.color.main_blue_color),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        ),
                    )
                }
            },
            title = {
                Text(
                    text = stringResource(
                        R.string.Something_went_wrong_str
                    ),
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_regular)
                    ),
                )
            },
            text = {
                Text(
                    text = stringResource(
                        R.string.anonymous_signin_err
                    ),
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_medium)
                    ),
                )
            },
            shape = alertDialogShape,
        )
    }

    /**
     * The UI of the launch screen: a centered icon and title, a bottom progress indicator, and a
     * one-time effect that starts the sign-in flow.
     */
    @Composable
    fun MainContentView(
        name: String,
        modifier: Modifier = Modifier,
        onShowSignInErrorDialog: () -> Unit,
        onNavigateToHome: () -> Unit
    ) {
        // Before showing loading indicator, sign in user
        // This check and the sign-in call run in an effect keyed on Unit, so they run once when
        // MainContentView enters composition, not again on each recomposition.
        LaunchedEffect(Unit) {
            // Keyed on Unit, this check runs once when the composable enters composition. It
            // therefore also covers a session that onStart already handled.
            val currentUser = auth.currentUser
            if (currentUser != null) {
                onNavigateToHome()
                // The toast is still shown after navigation because finish only schedules the
                // activity to close, so baseContext is still valid.
                Toast.makeText(baseContext, "User is already signed in", Toast.LENGTH_SHORT).show()
            } else {
                // The same two callbacks pass through to the Firestore result handlers, so success
                // and failure reach the activity-level navigation and dialog state.
                signInAnonymous(onShowSignInErrorDialog, onNavigateToHome)
            }
        }

        // Only a resource id is chosen here; the color is resolved in the Column below, and the
        // check is read again on recomposition when the system theme changes.
        val primaryBgColor = if (isSystemInDarkTheme()) {
            R.color.primary_bg_color_dark
        } else {
            R.color.primary_bg_color_light
        }

        // This column and the next both fill the whole size, so they overlap: the icon and title
        // sit in the center, and the indicator sits at the bottom of the same area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(primaryBgColor)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The app name serves as both the image's accessibility description and the title
            // below it.
            Image(
                painter = painterResource(R.drawable.app_icon_free),
                contentDescription = stringResource(R.string.app_name)
            )
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier
                    .padding(horizontal = 4.dp, vertical = 20.dp),
                fontSize = 20.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
            )
        }
        // The 70 dp padding on all sides lifts the indicator away from the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(70.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The indicator stays until the activity is left. Nothing here hides it when sign-in
            // fails and the dialog is dismissed.
            ProgressIndicator()
        }
    }

}
