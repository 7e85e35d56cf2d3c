/*
 * Shows a screen where the signed-in user edits their display name and saves it to Firestore.
 * onCreate sets up transitions, the splash screen and Firebase auth, then hosts
 * UserNameContentView inside a Scaffold. The composable keeps the typed name and a loading flag in
 * Compose state, starting from the name cached in UserManager. Pressing the button checks that the
 * text is not empty. It then updates the cached user at once and sends two separate updates to the
 * user's Firestore document, clearing the loading flag when the name write finishes or throws.
 */
package com.lorlenor.materialengineering.profile

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Activity hosting the name-editing UI; its composable calls finish() on the activity directly, so
 * the UI is tied to this class.
 */
class UserNameActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so it is initialized before any composable code
     * runs.
     */
    private lateinit var auth: FirebaseAuth
    val TAG = "AnswerDetailsActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // overrideActivityTransition exists only from API 34; older devices use the default
        // animation here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }
        auth = Firebase.auth
        // The typed getParcelableExtra overload is only available from API 33 (TIRAMISU); older
        // versions use the deprecated untyped call plus a nullable cast. Either way the result is
        // null when no "selectedQuestion" extra was sent.
        val selectedQuestion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("selectedQuestion", Question::class.java)
        } else {
            intent.getParcelableExtra("selectedQuestion") as Question?
        }

        // Lets content draw behind the system bars; the root Column below applies the Scaffold's
        // inner padding so the header is not hidden under the status bar.
        enableEdgeToEdge()
        setContent {
            PowerElectronicsTheme {
                // Held with remember, so it survives recomposition but resets if the activity is
                // recreated; it only receives values passed to onNameChange.
                var answerDetailDescription by remember {
                    mutableStateOf("")
                }
                // The Scaffold's innerPadding is handed to the content view as its modifier.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                ) { innerPadding ->
                    UserNameContentView(
                        modifier = Modifier.padding(innerPadding),
                        onNameChange = { newValue ->
                            answerDetailDescription = newValue
                        },
                    )
                }
            }
        }
    }

    /**
     * Runs super.finish() first, then on API 34+ asks for the slide animations, reversed from
     * onCreate's, as the activity closes.
     */
    override fun finish() {
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
        }
    }

    /**
     * Reads Firebase, Firestore and UserManager directly inside the composable, so previews and
     * tests need those singletons available.
     */
    @Composable
    fun UserNameContentView(
        modifier: Modifier = Modifier,
        onNameChange: (String) -> Unit = {}
    ) {
        val user = Firebase.auth.currentUser
        val db = FirebaseFirestore.getInstance()
        val isDarkTheme = isSystemInDarkTheme()
        val context = LocalContext.current
        // Drives the dots indicator inside the save button: set true when a save starts, and set
        // false on the name write's success or failure, or when the try block throws.
        var nameChangeLoading by remember { mutableStateOf(false) }
        // Seeded once from the cached user's name, or "" when UserManager has no user; later
        // changes to the cache do not reset the field because remember has no key.
        var newName by remember { mutableStateOf(UserManager.user?.userName ?: "") }
        // Scope is bound to this composition, so a save coroutine still running is cancelled when
        // the screen leaves composition.
        val coroutineScope = rememberCoroutineScope()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isSystemInDarkTheme())
                        colorResource(R.color.primary_bg_color_dark)
                    else
                        colorResource(R.color.primary_bg_color_light)
                )
                .then(modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header row: back arrow at the start, then a weighted Spacer on each side of the
            // title, which centres the title in the space left after the arrow rather than across
            // the full width.
            Row(
                modifier = Modifier.padding(vertical = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_arrow_back_24),
                        contentDescription = "Back",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(start = 0.dp)
                            .clickable {
                                // Calls the activity's overridden finish(), so closing also plays
                                // the API 34+ transition.
                                finish()
                            },
                        tint = if (isDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                    )
                }
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.change_user_name),
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 0.dp),
                    color = if (isDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                )
                Spacer(Modifier.weight(1f))
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Label above the input box.
                Text(
                    text = stringResource(R.string.name_str),
                    modifier = Modifier
                        .padding(start = 5.dp, top = 15.dp, end = 8.dp),
                    color = if (isDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    textAlign = TextAlign.End
                )
                // Rounded, theme-coloured container that gives the input field its visible shape.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp, 10.dp, 10.dp, 10.dp))
                        .background(
                            if (isDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(
                                R.color.list_item_color_light
                            )
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 5.dp, bottom = 0.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.round_person_24),
                            contentDescription = "Quit icon",
                            modifier = Modifier
                                .size(20.dp)
                                .padding(end = 4.dp),
                            tint = if (isDarkTheme) colorResource(R.color.gray_color_dark) else colorResource(
                                R.color.gray_color_light
                            ),
                        )
                        // All indicator colours are transparent, so the only visible outline is
                        // the container's rounded background; singleLine keeps Enter from adding
                        // new lines.
                        TextField(
                            modifier = Modifier.fillMaxWidth(),
                            value = newName,
                            textStyle = TextStyle(
                                color = if (isDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                            ),
                            onValueChange = { newText ->
                                // Update name input state
                                newName = newText
                            },
                            placeholder = {
                                Text("New name")
                            },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                disabledIndicatorColor = Color.Transparent
                            )
                        )

                    }

                }
                Row(
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Weighted Spacer pushes the save button to the end of the row.
                    Spacer(Modifier.weight(1f))
                    // The check is only on length, so a name made of spaces, e.g. " " with length
                    // 1, passes and is saved; an empty string shows a short toast instead.
                    Button(
                        onClick = {
                            if (newName.length > 0) {
                                // Nothing in this block suspends: the Firestore calls return Tasks
                                // whose listeners fire later, so the coroutine ends right after
                                // queuing the writes.
                                coroutineScope.launch {
                                    nameChangeLoading = true
                                    val firestore = FirebaseFirestore.getInstance()
                                    val firebaseAuth = Firebase.auth
                                    firebaseAuth.currentUser
                                    // Users are stored under
                                    // All_Apps/Material_Engineering_Quiz/AllUsers, one document
                                    // per user keyed by auth uid.
                                    val usersRef = firestore.collection("All_Apps")
                                        .document("Material_Engineering_Quiz")
                                        .collection("AllUsers")
                                    // Null when nobody is signed in.
                                    val uid = firebaseAuth.currentUser?.uid
                                    try {
                                        // A missing signed-in user fails here and is handled below
                                        val userRef = usersRef.document(uid!!)
                                        // The in-memory cached user takes the new name before any
                                        // remote write is confirmed; a failed update puts the old
                                        // name back.
                                        val oldName = UserManager.user?.userName
                                        UserManager.user?.userName = newName
                                        // A separate write whose outcome is not observed; the
                                        // loading flag depends only on the userName update below.
                                        // Firestore update() fails if the document does not exist
                                        // yet.
                                        userRef.update("updatedAt", Date())
                                        // The listeners run on the main thread by default, so they
                                        // can write Compose state directly.
                                        userRef.update("userName", newName)
                                            .addOnSuccessListener {
                                                Log.e("userNameUpdate", "User name updated successfully")
                                                nameChangeLoading = false
                                            }
                                            .addOnFailureListener { e ->
                                                Log.e("userNameUpdate", "User name update Fail with", e)
                                                UserManager.user?.userName = oldName
                                                Toast.makeText(context, R.string.Something_went_wrong_str, Toast.LENGTH_SHORT).show()
                                                nameChangeLoading = false
                                            }
                                    } catch (e: Exception) {
                                        // Only catches exceptions thrown synchronously while
                                        // building or sending the requests, such as a null uid;
                                        // failures of the write itself arrive through
                                        // addOnFailureListener.
                                        Log.e(
                                            "UserRepository",
                                            "Error fetching user",
                                            e
                                        )
                                        nameChangeLoading = false
                                    }
                                }
                            } else {
                                Toast.makeText(context, "Please enter a name", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        },
                        modifier = Modifier
                            .padding(start = 8.dp, top = 2.dp, end = 0.dp, bottom = 2.dp)
                            .heightIn(35.dp, 40.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.main_blue_color)
                        )
                    ) {
                        // dimensionResource returns a Dp; taking .value and converting to sp
                        // reuses the same number, e.g. a 16dp dimension becomes 16.sp.
                        Text(
                            text = stringResource(R.string.change_name),
                            color = colorResource(R.color.white),
                            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                        )
                        // The dots show beside the label for as long as nameChangeLoading stays
                        // true.
                        if (nameChangeLoading) {
                            DotsProgressIndicator(
                                color = colorResource(R.color.white),
                                dotRadius = 4f,
                                orbitRadius = 20f
                            )
                        }
                    }
                }

            }
        }
    }
}
