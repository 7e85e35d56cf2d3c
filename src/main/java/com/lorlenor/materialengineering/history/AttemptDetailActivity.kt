/*
 * Shows one past quiz attempt in detail. The activity reads the Attempt from its intent and hands
 * it to its Compose content. AttemptDetailContentView then draws a back header, an AttemptItem
 * summary card and a paid prompt to review the answers. The question attempts are requested from
 * the view model once, when the content view first composes, and its two StateFlows drive a
 * spinner and then the per-question list. Tapping the review button either charges 15 coins and
 * reveals the list, or opens the coins dialog pair when the balance is short. AttemptItem derives
 * the relative date, accuracy colour, proportional answer bar and mm:ss duration from the
 * attempt's fields alone.
 */
package com.lorlenor.materialengineering.history

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.composables.QuestionAttemptListItem
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.CoinsAwardDialog
import com.lorlenor.materialengineering.models.CoinsAwardedDialog
import com.lorlenor.materialengineering.models.DateTimeUtils
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.getAccuracyColor
import com.lorlenor.materialengineering.models.getQuizTimeIndicationColor
import com.lorlenor.materialengineering.models.getRandomCoinsInteger
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.auth.ktx.auth
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Hosts the detail screen. It is declared as a ComponentActivity so that Compose content, the
 * viewModels() delegate and the edge-to-edge helpers can be used. AttemptDetailContentView is a
 * member so that it can reach the view model and call finish().
 */
class AttemptDetailActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes the view model to this activity, so it outlives
     * recompositions and configuration changes. Its fetchQuestionAttempts call and its flows feed
     * the content view.
     */
    private val attemptDetailViewModel: AttemptDetailViewModel by viewModels()

    val TAG = "SignIn"
    /**
     * Assigned in onCreate right after super.onCreate. Reading it earlier throws
     * UninitializedPropertyAccessException. The content view declares its own local auth, which
     * shadows this property inside that function.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the API requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        auth = Firebase.auth

        // overrideActivityTransition exists only from API 34, so older devices keep the system's
        // default open animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left,
            )
        }

        // API 33 added the typed getParcelableExtra overload, and older devices fall back to the
        // generic form. Either call returns null when the extra is absent, so selectedAttempt is
        // nullable when it is handed to the scaffold.
        val selectedAttempt = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra("selectedAttempt", Attempt::class.java)
        else
            intent.getParcelableExtra<Attempt>("selectedAttempt")

        // Content is drawn behind the system bars from here on, which is why the content view's
        // outer column adds statusBarsPadding.
        enableEdgeToEdge()
        // The theme wraps the scaffold, and the scaffold receives the nullable attempt read above.
        setContent {
            PowerElectronicsTheme {
                AttemptDetailScaffold(selectedAttempt)
            }
        }
    }

    /**
     * The close transition override is applied after super.finish(), with the same animations as
     * onCreate.
     */
    override fun finish() {
        super.finish()
        // The API 34 guard is the same one that onCreate uses, so older devices use the default
        // close animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.slide_in_right,
                R.anim.slide_out_left,
            )
        }
    }

    /**
     * Collects the view model's state, owns every dialog and review flag for the screen, and lays
     * out the header, the summary card and either the review prompt or the answers. All of the
     * flags use plain remember, so they last only as long as this composition.
     */
    @Composable
    fun AttemptDetailContentView(
        attempt: Attempt,
        modifier: Modifier = Modifier,
    ) {
        // collectAsState with no initial value reads the StateFlow's current value and recomposes
        // on each new emission. The list is therefore empty or stale until the fetch publishes.
        val question_attempts by attemptDetailViewModel.question_attempts.collectAsState()
        val isDarkTheme = isSystemInDarkTheme()
        val isQuestionAttemptsLoading by attemptDetailViewModel.isQuestionAttemptsLoading.collectAsState()
        val context = LocalContext.current
        val auth = com.google.firebase.ktx.Firebase.auth
        val scope = rememberCoroutineScope()

        val prefs = Prefs(context)

        // The state objects are kept, not only their delegates, because the objects themselves are
        // passed to updateCoins and ReviewAnswersButtonContent. Those calls can then read and set
        // the same flags from outside this scope. The var delegates below read and write these
        // same objects.
        val showQuizAnswersState = remember { mutableStateOf(false) }
        var showQuizAnswers by showQuizAnswersState
        val debitingCoinsState = remember { mutableStateOf(false) }
        var debitingCoins by debitingCoinsState

        val coroutineScope = rememberCoroutineScope()

        val scrollState = rememberScrollState()

        // Both dialogs start hidden. showCoinsDialog is raised only by the review button's
        // short-balance branch, and showCoinsAwarded only by the first dialog's confirm.
        var showCoinsDialog by remember { mutableStateOf(false) }
        var showCoinsAwarded by remember { mutableStateOf(false) }

        // The random award is drawn once and remembered. It stays the same across recompositions
        // until the awarded dialog's confirm draws a new amount for the next pass.
        var coinsToAward by remember { mutableIntStateOf(getRandomCoinsInteger()) }

        // These hold string resource IDs and start at 0. The review button sets both before it
        // raises showCoinsDialog, so the dialog never composes with the initial 0.
        var coinsDialogTitle by remember { mutableIntStateOf(0) }
        var coinsDialogMessage by remember { mutableIntStateOf(0) }

        // Confirming the coins dialog opens the awarded dialog; the card calls onDismiss first, so
        // showCoinsDialog is cleared and the two are not stacked.
        if (showCoinsDialog) {
            CoinsAwardDialog(
                title = coinsDialogTitle,
                message = coinsDialogMessage,
                coins = coinsToAward,
                onDismiss = {
                    showCoinsDialog = false
                }) {
                showCoinsAwarded = true
            }
        }

        // Only onClaimCoinsClick redraws coinsToAward. A plain dismiss keeps the same amount for
        // the next time the dialogs open.
        if (showCoinsAwarded) {
            CoinsAwardedDialog(
                coins = coinsToAward,
                onDismiss = {
                    showCoinsAwarded = false
                },
                onClaimCoinsClick = {
                    showCoinsAwarded = false
                    coinsToAward = getRandomCoinsInteger()
                })
        }

        // A constant key makes the fetch run once, when this function enters composition. It does
        // not run again on recomposition, only if the function leaves composition and comes back.
        // The fetch uses the attempt captured at that first run.
        LaunchedEffect(1) {
            attemptDetailViewModel.fetchQuestionAttempts(attempt)
        }

        // The outer column stacks a fixed header row above one scrolling column. statusBarsPadding
        // keeps the header out from under the status bar that edge-to-edge drawing exposes.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(if (isSystemInDarkTheme()) R.color.primary_bg_color_dark else R.color.primary_bg_color_light))
                .statusBarsPadding()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
            ) {
                // The back icon calls the activity's finish(), which on API 34 and above also
                // applies the close transition.
                Icon(
                    painter = painterResource(R.drawable.round_arrow_back_24),
                    contentDescription = "Back",
                    modifier = Modifier
                        .size(32.dp)
                        .padding(start = 10.dp)
                        .clickable { finish() },
                    tint = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black)
                )

                Text(
                    stringResource(R.string.details_str),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                    color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black)
                )

                Spacer(Modifier.weight(1f))
            }

            // verticalScroll on a plain Column composes every child at once, including one item
            // per question attempt, instead of laying them out lazily.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
            ) {
                AttemptItem(attempt)

                // The review prompt and the answers are mutually exclusive. Once showQuizAnswers
                // turns true, this block leaves composition and the branch below takes its place.
                if (!showQuizAnswers) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                            .padding(top = 10.dp)
                    )
                    {
                        Text(
                            stringResource(R.string.review_answers_str),
                            fontSize = dimensionResource(R.dimen.medium_large_text_size).value.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                            color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black)
                        )
                    }

                    Column(
                        Modifier
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                            .padding(top = 0.dp, bottom = 10.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(colorResource(if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light)),
                        horizontalAlignment = Alignment.CenterHorizontally
                    )
                    {
                        Text(
                            stringResource(R.string.review_answers_text_str),
                            modifier = Modifier.padding(vertical = 10.dp),
                            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                            color = colorResource(if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light)
                        )

                        // A missing user counts as 0 coins, which always takes the short-balance
                        // path. For example, a balance of 12 opens the more-coins dialog, while a
                        // balance of 20 is charged down to 5 and the answers are revealed.
                        Button(
                            onClick = {
                                // A second tap before the button is redrawn disabled is ignored.
                                if (debitingCoins) return@Button
                                val coins = UserManager.user?.coins ?: 0

                                // Reviewing the answers costs 15 coins
                                if (coins < 15) {
                                    Log.e("Coins", "We don't have enough coins")
                                    Log.e("Coins", "We don't have enough coins")
                                    // Both resource IDs are set before the flag, so the dialog
                                    // composed in the next frame already has its title and
                                    // message.
                                    coinsDialogTitle = R.string.more_coins
                                    coinsDialogMessage = R.string.running_out_of_coins
                                    showCoinsDialog = true
                                } else {
                                    // UserManager.user is read again here, and the !! below relies
                                    // on this null check.
                                    if (UserManager.user != null) {
                                        val user = UserManager.user!!
                                        // The 15-coin charge is applied to the in-memory user,
                                        // and the same object is assigned back to
                                        // UserManager.user. updateCoins then writes the new
                                        // balance to the user's document.
                                        val userCoins = user.coins - 15
                                        user.coins = userCoins
                                        UserManager.user = user
                                        // debitingCoins stays true while the write runs, which
                                        // disables the button and shows the dots. Once the write
                                        // succeeds, showQuizAnswers swaps the review prompt for
                                        // the answer list.
                                        updateCoins(debitingCoinsState, userCoins, showQuizAnswersState)
                                    } else {
                                        Toast.makeText(context, "User is null", Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                }
                            },
                            enabled = !debitingCoins,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.main_blue_color),
                                contentColor = Color.White,
                                disabledContentColor = Color.White,
                                disabledContainerColor = colorResource(R.color.disable_blue_color),
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 5.dp, vertical = 0.dp)
                                .padding(start = 10.dp, end = 10.dp, bottom = 10.dp)
                                .heightIn(min = 30.dp, max = 40.dp)
                        ) {
                            // White label, star and, while the debit runs, dots.
                            ReviewAnswersButtonContent(debitingCoinsState)
                        }
                    }
                }

                // While the loading flag is true, a progress indicator is shown, and the two
                // equal-weight spacers center it horizontally. After loading, one list item is
                // drawn per question attempt in the order the view model holds them.
                if (showQuizAnswers) {
                    if (isQuestionAttemptsLoading) {
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier
                        ) {
                            Spacer(Modifier.weight(1f))
                            Box(contentAlignment = Alignment.TopStart) {
                                CircularProgressIndicator(
                                    modifier = Modifier.align(Alignment.Center),
                                    color = colorResource(if (isSystemInDarkTheme()) R.color.app_yellow_color_dark else R.color.app_yellow_color_light)
                                )
                            }
                            Spacer(Modifier.weight(1f))
                        }
                    } else {
                        // The lambda's attempt parameter shadows the function's Attempt and refers
                        // to each question attempt. The zero-based index is passed to the list
                        // item along with it.
                        question_attempts.forEachIndexed { index, attempt ->
                            Column(
                                modifier = Modifier
                                    .padding(horizontal = 0.dp, vertical = 2.dp)
                                    .padding(top = 15.dp, bottom = 5.dp)
                            ) {
                                QuestionAttemptListItem(attempt, index)
                            }
                        }
                    }
                }
            }
        }
    }

}

/**
 * Draws the summary card from the Attempt alone, with no view model or other state. The card shows
 * when the attempt was made, its topic, its accuracy, a bar split by answer outcome, and the time
 * taken.
 */
@Composable
fun AttemptItem(
    attempt: Attempt,
    modifier: Modifier = Modifier
){

    val isDarkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    // A null createdAt falls back to the current moment, so the relative time is computed from
    // now.
    val relativeTime = DateTimeUtils.getRelativeTime(context, attempt.createdAt?: Date())
    // Keying remember on timeTaken rebuilds the derived value only when the duration changes. The
    // block reads no Compose state, so it is computed once per key.
    val formattedTime = remember(attempt.timeTaken) {
        derivedStateOf {
            // timeTaken is in milliseconds
            val totalSeconds = (attempt.timeTaken ?: 0L).coerceAtLeast(0L) / 1000
            // Worked example: 125_400 ms becomes 125 s, which is 2 min 5 s and shows as "02:05".
            // 3_725_000 ms gives 62 minutes and shows as "62:05", since minutes are not wrapped
            // into hours. A null or negative duration shows "00:00".
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            "%02d:%02d".format( minutes, seconds)
        }
    }

    Column (
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(
                colorResource(
                    if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        Column (
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ){
                Text(
                    stringResource(R.string.attempted_on),
                    color = colorResource(
                        if (isSystemInDarkTheme()) R.color.white else R.color.black
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
                Spacer(Modifier.weight(1f))
                Text(
                    relativeTime,
                    color = colorResource(
                        if (isSystemInDarkTheme()) R.color.white else R.color.black
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )
            }

            // The divider swaps the grey palette relative to the text, using the light grey in the
            // dark theme and the dark grey in the light theme.
            HorizontalDivider(
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 5.dp),
                thickness = 0.7.dp,
                color = colorResource(
                    if(isDarkTheme) R.color.gray_color_light else R.color.gray_color_dark
                )
            )

            // A null topic title renders as empty text, so the row keeps its place in the layout.
            Text(
                attempt.topicTitle?: "",
                color = colorResource(
                    if (isSystemInDarkTheme()) R.color.white else R.color.black
                ),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
            )

            // The accuracy value is printed as stored, followed by a percent sign. Its colour
            // comes from getAccuracyColor for the current theme.
            Text(
                text = "${attempt.accuraccy}%",
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 2.dp),
                color = colorResource(
                    getAccuracyColor(attempt.accuraccy, isDarkTheme)
                ),
                fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
            )

            // Each segment's weight is its raw count, so segment widths are proportional to the
            // counts. For example, 6 correct, 1 skipped and 3 wrong answers fill 60%, 10% and 30%
            // of the row.
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ){
                // The elvis operator binds tighter than the comparison, so this reads as (count ?:
                // 0) > 0. The guard also keeps a zero or null count out of weight(), which
                // requires a positive value.
                if (attempt.correct_answers?:0 > 0){
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .weight(
                                weight = attempt.correct_answers?.toFloat() ?: 1f
                            )
                            .height(4.dp),
                        thickness = 5.dp,
                        color = colorResource(R.color.app_green_color)
                    )
                }
                if (attempt.skipped_answers?:0 > 0){
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .weight(
                                weight = attempt.skipped_answers?.toFloat() ?: 1f
                            )
                            .height(4.dp),
                        thickness = 5.dp,
                        color = colorResource(
                            if(isDarkTheme) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
                        )
                    )
                }
                if (attempt.wrong_answers?:0 > 0){
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .weight(
                                weight = attempt.wrong_answers?.toFloat() ?: 1f
                            )
                            .height(4.dp),
                        thickness = 5.dp,
                        color = colorResource(R.color.app_red_color)
                    )
                }
            }

            // The time pill sits on the page background colour inside the card. Its height is held
            // between 35 and 40 dp.
            Row (
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        colorResource(
                            if (isSystemInDarkTheme()) R.color.primary_bg_color_dark else R.color.primary_bg_color_light
                        )
                    )
                    .heightIn(
                        min = 35.dp,
                        max = 40.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ){
                Icon(
                    painterResource(R.drawable.round_access_time_24),
                    contentDescription = "time icon",
                    modifier = Modifier
                        .size(20.dp)
                        .padding(start = 5.dp),
                    tint = colorResource(
                        if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                    )
                )
                Text(
                    stringResource(R.string.time_taken_with_colon),
                    modifier = Modifier
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                    color = colorResource(
                        if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
                Spacer(Modifier.weight(1f))
                // The colour is chosen from the raw millisecond value, with null treated as 0,
                // while the text uses the clamped seconds computed above.
                Text(
                    formattedTime.value,
                    modifier = Modifier
                        .padding(horizontal = 5.dp, vertical = 0.dp),
                    color = colorResource(
                        getQuizTimeIndicationColor(attempt.timeTaken?:0L, isDarkTheme)
                    ),
                    fontSize = 13.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
                )
            }
        }
    }
}
