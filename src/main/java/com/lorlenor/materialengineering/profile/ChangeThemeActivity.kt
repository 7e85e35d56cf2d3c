/*
 * Shows a screen for choosing the app's theme (system, light or dark) and makes the choice take
 * effect. onCreate reads the saved preference through ThemeManager, applies it, and hosts
 * ChangeThemeContentView inside MyCustomAppTheme, keeping a remembered dark flag that drives that
 * theme. Tapping an option row calls back into a lambda in onCreate. That lambda updates the flag,
 * saves and applies the preference, then recreates the activity, so the next onCreate starts from
 * the saved value. Each light-or-dark color on the screen is picked through shouldUseDarkMode,
 * which follows the device setting for SYSTEM and the passed dark flag otherwise.
 */
package com.lorlenor.materialengineering.profile

import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.ui.theme.MyCustomAppTheme
import com.lorlenor.materialengineering.ui.theme.ThemeManager
import com.lorlenor.materialengineering.ui.theme.ThemePreference
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.auth.ktx.auth as ktxAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase as KtxFirebase

class ChangeThemeActivity : ComponentActivity() {
    val TAG = "AnswerDetailsActivity"
    /**
     * Assigned in onCreate from Firebase.auth. Because it is lateinit, reading it before onCreate
     * runs throws instead of returning null.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Runs again after every recreate() issued by the theme rows, so the saved preference is
     * re-read and re-applied each time the user picks a theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen comes before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Apply the saved theme before setting content
        val themeManager = ThemeManager(this)
        // Read once per activity instance and never reassigned here. It reaches
        // ChangeThemeContentView as selectedTheme, so it changes only when a recreate produces a
        // new instance.
        var theme = themeManager.getThemePreference()

        // Apply the theme
        themeManager.applyTheme(theme)






        // overrideActivityTransition exists only from API 34 (UPSIDE_DOWN_CAKE). The guard keeps
        // older devices from calling a missing method, and those devices fall back to the default
        // open animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // OPEN applies to this activity's entrance: it slides in from the right while the
            // previous screen slides out to the left, using the app's own anim resources.
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left)
        }
        auth = Firebase.auth
        // With edge-to-edge the window draws behind the system bars. The Scaffold's innerPadding,
        // passed down below, keeps the content clear of them.
        enableEdgeToEdge()
        setContent {
            // remember keeps the flag across recompositions; it is seeded once from the saved
            // preference (for SYSTEM, the device's current mode).
            val isDarkThemeState = remember {
                mutableStateOf(themeManager.isDarkMode())
            }

            // Only the local dark flag changes here. Nothing is saved and the activity is not
            // recreated, unlike the content's onThemeChanged.
            fun onThemeToggle(isDarkTheme: Boolean) {
                Log.d("ChangeThemeActivity", "Theme changed to: $isDarkTheme")
                // Writing the state value recomposes every composable that read
                // isDarkThemeState.value, including the darkTheme argument just below.
                isDarkThemeState.value = isDarkTheme
            }

            // darkTheme reads the remembered state during composition, so this theme wrapper and
            // its content recompose whenever the flag changes. onThemeToggle is handed over as a
            // function reference.
            MyCustomAppTheme(
                darkTheme = isDarkThemeState.value,
                onThemeToggle = ::onThemeToggle
            ) {
                // The Scaffold supplies innerPadding, which becomes the content view's modifier.
                // This is how the system-bar insets reach the screen's Column.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    content = {
                        innerPadding : PaddingValues
                        ->
                        // The order matters. State is updated and the preference saved and applied
                        // before recreate(), because recreate() rebuilds the activity, which then
                        // reads the saved preference, and the remembered state is lost.
                        ChangeThemeContentView(
                            modifier = Modifier.padding(innerPadding),
                            isDarkTheme = isDarkThemeState.value,
                            onThemeChanged = {
                                isDarkTheme: Boolean,
                                theme: ThemePreference
                                ->
                                isDarkThemeState.value = isDarkTheme
                                themeManager.saveThemePreference(theme)
                                themeManager.applyTheme(theme)
                                recreate() // Recreate to apply theme changes
                            },
                            selectedTheme = theme
                        )
                    }
                )
            }
        }
    }
    /**
     * super.finish() runs first, and the same API 34 guard applies. The CLOSE transition type is
     * passed here, with the slides reversed from onCreate's.
     */
    override fun finish() {
        // The parent finish() runs before the transition override, and the override is again
        // skipped below API 34.
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // These are the platform's android.R slide animations, not the app's R.anim resources
            // used in onCreate.
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right)
        }
    }

    /**
     * Draws a header with a back arrow and title, then a "Theme" label above three tappable rows
     * for SYSTEM, LIGHT and DARK. Each row reports its choice through onThemeChanged and moves the
     * local checkmark state. Colors come from selectedTheme and isDarkTheme through
     * shouldUseDarkMode, while the checkmark follows currentTheme. So until the activity is
     * recreated, the colors reflect the preference the activity started with.
     */
    @Composable
    fun ChangeThemeContentView(
        modifier: Modifier = Modifier,
        isDarkTheme: Boolean,
        onThemeChanged: (Boolean, ThemePreference) -> Unit,
        selectedTheme: ThemePreference
    ) {
        val context = LocalContext.current
        val auth = KtxFirebase.ktxAuth
        val user = auth.currentUser
        val db = FirebaseFirestore.getInstance()
        // State to hold the selected theme
        var currentTheme by remember { mutableStateOf(selectedTheme) }

        var userName by remember { mutableStateOf(UserManager.user?.userName ?: "") }
        val scope = rememberCoroutineScope()
        // This is the device's current night-mode setting, read from the configuration. It is the
        // dark flag passed to onThemeChanged for SYSTEM and the answer shouldUseDarkMode gives for
        // SYSTEM.
        val  systemInDarkTheme = isSystemInDarkTheme()
        // The caller's padding modifier is applied after fillMaxSize and before background, so the
        // color fills only the area inside the inset padding.
        Column(modifier = Modifier

                .fillMaxSize()
                .then(modifier)
                .background(color = colorResource(
                    if (shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.primary_bg_color_dark else R.color.primary_bg_color_light)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Header
            Row(
                modifier = Modifier
                    .padding(vertical = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The back arrow calls finish(), which goes through this class's override and
                    // so plays the closing slide on API 34 and above.
                    Icon(
                        painter = painterResource(R.drawable.round_arrow_back_24),
                        contentDescription = "Back", // Description for accessibility
                        modifier = Modifier
                            .size(24.dp)
                            .padding(start = 0.dp)
                            .clickable { finish() },
                        tint = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.white else R.color.black) // Tint color

                    )
                }
                // This spacer and the one after the title have equal weight and split the leftover
                // width, which centers the title between the back arrow and the row's end.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 0.dp),
                    text = stringResource(id = R.string.change_theme),
                    color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.white else R.color.black),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_medium)
                    )
                )
                Spacer(modifier = Modifier.weight(1f))

            }
            // Holds the label and the three option rows. Its horizontal padding insets the whole
            // list from the screen edges.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    modifier = Modifier
                        .padding(start = 5.dp, top = 15.dp, end = 8.dp, bottom = 0.dp),
                    text = stringResource(id = R.string.theme_str),
                    color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.white else R.color.black),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_regular)
                    ),
                    textAlign = TextAlign.End
                )
                // clip comes after clickable, so the rounded top corners shape the background
                // drawn after the clip. Only this first row rounds its corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // For SYSTEM, the dark flag sent is whatever the device uses right
                            // now. The lambda in onCreate then saves the preference, applies it
                            // and recreates the activity.
                            onThemeChanged(systemInDarkTheme, ThemePreference.SYSTEM)
                            // Moves the checkmark to this row. A recreated activity reseeds
                            // currentTheme from the saved preference through selectedTheme anyway.
                            currentTheme = ThemePreference.SYSTEM
                        }
                        .clip(
                            RoundedCornerShape(
                                topStart = 10.dp,
                                topEnd = 10.dp,
                                bottomStart = 0.dp,
                                bottomEnd = 0.dp
                            )
                        )
                        .background(color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.list_item_color_dark else R.color.list_item_color_light)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier
                            .padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.round_phone_android_24),
                            contentDescription = "Quit icon", // Description for accessibility
                            modifier = Modifier
                                .size(20.dp)
                                .padding(end = 4.dp),
                            tint = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.gray_color_dark else R.color.gray_color_light) // Tint color

                        )
                        Text(
                            modifier = Modifier
                                .padding(start = 5.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
                            text = stringResource(id = R.string.theme_system),
                            color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.white else R.color.black),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_medium)
                            ),
                            textAlign = TextAlign.End,
                            style = TextStyle(lineHeight = 18.sp)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // Show a checkmark if this theme is selected
                        if (currentTheme == ThemePreference.SYSTEM) {
                            Icon(
                                painter = painterResource(R.drawable.round_check_circle_24),
                                contentDescription = "Quit icon", // Description for accessibility
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 4.dp),
                                tint = colorResource(id = R.color.app_green_color) // Tint color

                            )
                        }
                    }
                }
                // The 1.dp top padding sits outside the background, so a thin strip of the column
                // color shows between rows as a divider.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top=1.dp)
                        .clickable {
                            // LIGHT always sends false as the dark flag, whatever the device
                            // setting is.
                            onThemeChanged(false, ThemePreference.LIGHT)
                            currentTheme = ThemePreference.LIGHT
                        }
                        .clip(
                            RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomStart = 0.dp,
                                bottomEnd = 0.dp
                            )
                        )
                        .background(color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.list_item_color_dark else R.color.list_item_color_light)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier
                            .padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.baseline_light_mode_24),
                            contentDescription = "Quit icon", // Description for accessibility
                            modifier = Modifier
                                .size(20.dp)
                                .padding(end = 4.dp),
                            tint = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.gray_color_dark else R.color.gray_color_light) // Tint color

                        )
                        Text(
                            modifier = Modifier
                                .padding(start = 5.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
                            text = stringResource(id = R.string.theme_light),
                            color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.white else R.color.black),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_medium)
                            ),
                            textAlign = TextAlign.End,
                            style = TextStyle(lineHeight = 18.sp)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // Show a checkmark if this theme is selected
                        if (currentTheme == ThemePreference.LIGHT) {
                            Icon(
                                painter = painterResource(R.drawable.round_check_circle_24),
                                contentDescription = "Quit icon", // Description for accessibility
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 4.dp),
                                tint = colorResource(id = R.color.app_green_color) // Tint color

                            )
                        }
                    }
                }
                // This last row has square corners too, so the rounded top of the SYSTEM row is
                // the only rounding in the list.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top=1.dp)
                        .clickable {
                            // DARK always sends true as the dark flag. Together with LIGHT's
                            // false, this is the flag that shouldUseDarkMode returns for
                            // non-SYSTEM preferences after the state updates.
                            onThemeChanged(true, ThemePreference.DARK)
                            currentTheme = ThemePreference.DARK
                        }
                        .clip(
                            RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomStart = 0.dp,
                                bottomEnd = 0.dp
                            )
                        )
                        .background(color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.list_item_color_dark else R.color.list_item_color_light)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier
                            .padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.baseline_nightlight_24),
                            contentDescription = "Quit icon", // Description for accessibility
                            modifier = Modifier
                                .size(20.dp)
                                .padding(end = 4.dp),
                            tint = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.gray_color_dark else R.color.gray_color_light) // Tint color

                        )
                        Text(
                            modifier = Modifier
                                .padding(start = 5.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
                            text = stringResource(id = R.string.theme_dark),
                            color = colorResource(id = if(shouldUseDarkMode(selectedTheme, systemInDarkTheme, isDarkTheme)) R.color.white else R.color.black),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_medium)
                            ),
                            textAlign = TextAlign.End,
                            style = TextStyle(lineHeight = 18.sp)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // Show a checkmark if this theme is selected
                        if (currentTheme == ThemePreference.DARK) {
                            Icon(
                                painter = painterResource(R.drawable.round_check_circle_24),
                                contentDescription = "Quit icon", // Description for accessibility
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 4.dp),
                                tint = colorResource(id = R.color.app_green_color) // Tint color

                            )
                        }
                    }
                }
            }
        }
    }
    /**
     * The third argument is ignored for SYSTEM. For example, (SYSTEM, true, false) gives true from
     * the device setting, (LIGHT, true, false) gives false, and (DARK, false, true) gives true.
     * Any preference other than SYSTEM falls to the else branch.
     */
    private fun shouldUseDarkMode(preference: ThemePreference, systemDarkMode: Boolean, isDarkMode: Boolean): Boolean {
        return when (preference) {
            ThemePreference.SYSTEM -> systemDarkMode
            else -> isDarkMode
        }
    }
}
