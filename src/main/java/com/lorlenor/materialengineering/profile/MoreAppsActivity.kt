/*
 * Shows a list of apps supplied by MoreAppsViewModel, with a header holding a back arrow and a
 * title. The activity sets up slide transitions, the splash screen and Firebase auth, reads a
 * Question extra and then renders MoreAppsContentView inside PowerElectronicsTheme. The composable
 * collects two StateFlows from the view model, the item list and a loading flag. While the flag is
 * true it shows a spinner; otherwise it shows a lazy list of MoreAppsListItem rows. The back arrow
 * calls finish(), which applies the same slide animations, and all colours switch between light
 * and dark resources according to the system theme.
 */
package com.lorlenor.materialengineering.profile

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.models.UserManager
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore

class MoreAppsActivity : ComponentActivity() {

    val TAG = "AnswerDetailsActivity"

    /**
     * Assigned in onCreate, so reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * viewModels() creates the view model lazily on first access and scopes it to this activity,
     * so it survives configuration changes and the composable below reads that same instance.
     */
    private val moreAppsViewModel: MoreAppsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen comes before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // overrideActivityTransition exists only from API 34 (UPSIDE_DOWN_CAKE), so older devices
        // keep the default window animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }


        auth = Firebase.auth

        // The typed getParcelableExtra overload needs API 33. Older versions fall back to the
        // untyped overload, whose deprecation warning is suppressed. Either path yields null when
        // the extra is absent.
        val question = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                "selectedQuestion",
                Question::class.java
            )
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Question>("selectedQuestion")
        }

        // The window draws behind the system bars, so the root Column applies the Scaffold's inner
        // padding to keep the header below the status bar and the list above the navigation bar.
        enableEdgeToEdge()
        setContent {
            PowerElectronicsTheme {

                var answerDetailDescription by remember { mutableStateOf("") }

                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    MoreAppsContentView(modifier = Modifier.padding(innerPadding),
                        onValueChange = { content -> answerDetailDescription = content })
                }
            }
        }
    }

    /**
     * Reached from the header's back arrow. super.finish() runs first, and on API 34+ the slide
     * animations, reversed from onCreate's, are then set for the closing transition.
     */
    override fun finish() {
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
        }
    }

    @Composable
    fun MoreAppsContentView(
        modifier: Modifier = Modifier, onValueChange: (String) -> Unit = {}
    ) {
        val firebaseAuth = Firebase.auth
        val currentUser = firebaseAuth.currentUser
        val db = FirebaseFirestore.getInstance()
        val context = LocalContext.current
        val loading = remember { mutableStateOf(false) }
        val profileName = remember { mutableStateOf(UserManager.user?.userName ?: "") }
        val coroutineScope = rememberCoroutineScope()

        // collectAsState needs no initial value because items is a StateFlow, and each new list it
        // emits recomposes the LazyColumn below.
        val moreApps = moreAppsViewModel.items.collectAsState()

        val isDarkMode = isSystemInDarkTheme()
        // The collected Boolean picks the branch at the if below: true shows the spinner, false
        // shows the list.
        val isAppsLoading = moreAppsViewModel.isAppsLoading
            .collectAsState()


        // Colours are picked per recomposition from isDarkMode, so a system theme change swaps
        // between the _dark and _light resources without restarting the activity.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(if (isDarkMode) R.color.primary_bg_color_dark else R.color.primary_bg_color_light))
                .then(modifier)
                .padding(top = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Because this Row holds weighted Spacers, it takes the full width it is offered. The
            // free space left after the arrow and title is split 3:7 and 4:7, so with 280dp free
            // the left spacer gets 120dp and the right one 160dp. That places the title slightly
            // left of centre.
            Row(
                modifier = Modifier.padding(vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Row(
                    modifier = Modifier.padding(start = 10.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The 24dp icon is the only tap target for going back; tapping it closes the
                    // activity through the overridden finish().
                    Icon(
                        painter = painterResource(id = R.drawable.round_arrow_back_24),
                        contentDescription = "Back",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(start = 0.dp)
                            .clickable {
                                finish()
                            },
                        tint = colorResource(id = if (isDarkMode) R.color.white else R.color.black)
                    )
                }
                Spacer(Modifier.weight(3f))
                Text(
                    text = stringResource(R.string.more_apps_str),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp),
                    color = colorResource(id = if (isDarkMode) R.color.white else R.color.black),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )
                Spacer(Modifier.weight(4f))
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Engineering App",
                    modifier = Modifier.padding(start = 5.dp, top = 15.dp, end = 8.dp),
                    color = colorResource(id = if (isDarkMode) R.color.white else R.color.black),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    textAlign = TextAlign.End
                )

                // When loading, the spinner replaces the list entirely, so no stale items are
                // shown while the flag is true.
                if (isAppsLoading.value) {
                    // align(CenterHorizontally) overrides the parent Column's Start alignment for
                    // this child only.
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = colorResource(id = if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light)
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp),
                    ) {
                        // One MoreAppsListItem is composed per visible element, and rows are keyed
                        // by position because no key is given. An empty list renders an empty area
                        // with no message.
                        items(moreApps.value) { app ->
                            MoreAppsListItem(app)
                        }

                    }
                }

            }
        }
    }

}
