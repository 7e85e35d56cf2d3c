/*
 * Sets up the app's main screen. onCreate installs the splash screen, sets up Firebase Auth and
 * the Mobile Ads SDK, then builds a Compose tree inside PowerElectronicsTheme. The outer Scaffold
 * paints a light or dark background and passes its padding to HomeContentView. HomeContentView
 * colors the status and navigation bars to match and hosts a second Scaffold whose bottom bar and
 * navigation graph share one NavController.
 */
package com.lorlenor.materialengineering

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.compose.rememberNavController
import com.lorlenor.materialengineering.composables.BottomNavigationBar
import com.lorlenor.materialengineering.composables.NavigationGraph
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth

class HomeActivity : ComponentActivity() {
    val TAG = "SignIn"
    /**
     * Assigned in onCreate; reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: FirebaseAuth

    private var rewardedAd: RewardedAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the library requires, and
        // before setContent so it can hand over to the first Compose frame.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Initialize Firebase Auth
        auth = Firebase.auth
        // The completion listener is empty, so nothing waits for initialization to finish.
        MobileAds.initialize(this) {}
        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("ABCDEF012345"))
            .build()
        // The configuration applies to ad requests made after this call, so it is set during
        // onCreate.
        MobileAds.setRequestConfiguration(configuration)

        // With edge-to-edge drawing, content extends behind the system bars, so the Scaffold's
        // innerPadding is what keeps HomeContentView clear of them.
        enableEdgeToEdge()
        setContent {
            PowerElectronicsTheme {
                val modifier = Modifier
                    .fillMaxSize()
                val darkTheme = isSystemInDarkTheme()
                // isSystemInDarkTheme is read during composition, so a change in system dark mode
                // switches the background on the next recomposition.
                val color =
                    if (darkTheme) R.color.primary_bg_color_dark else R.color.primary_bg_color_light
                Scaffold(
                    modifier = modifier.background(colorResource(id = color))
                ) { innerPadding ->
                    HomeContentView(
                        name = "Sample User",
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }

    /**
     * Both system bars get the same color resource as the activity background, so the bars blend
     * with the screen in either mode.
     */
    @Composable
    fun HomeContentView(name: String, modifier: Modifier = Modifier) {
                // remember keeps one controller across recompositions, so back stack and current
                // destination survive redraws.
                val navController = rememberNavController()
                val systemUiController = rememberSystemUiController()
                val darkTheme = isSystemInDarkTheme()
                val statusBarColor =
                    if (darkTheme) colorResource(id = R.color.primary_bg_color_dark) else colorResource(
                        id = R.color.primary_bg_color_light
                    )
                val navBarColor =
                    if (darkTheme) colorResource(id = R.color.primary_bg_color_dark) else colorResource(
                        id = R.color.primary_bg_color_light
                    )
                // These calls run again on every recomposition, which reapplies the colors after a
                // theme change.
                systemUiController.setStatusBarColor(
                    color = statusBarColor,
                )
                systemUiController.setNavigationBarColor(
                    color = navBarColor
                )
                // The paddingValues include the bottom bar's height, so destinations in
                // NavigationGraph are not drawn underneath it.
                Scaffold(
                    bottomBar = { BottomNavigationBar(navController) }
                ) { paddingValues ->
                    NavigationGraph(
                        navController = navController,
                        modifier = Modifier.padding(paddingValues)
                    )
                }

    }

}
