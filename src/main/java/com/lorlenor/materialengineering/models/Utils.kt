/*
 * Turns quiz outcomes (accuracy, elapsed time, coin balance, chosen answer, accuracy change) into
 * color, string and drawable resource IDs, with dark mode choosing between paired light and dark
 * colors where a pair exists. The dialog composables share one pattern: a Dialog wrapping a
 * rounded Card tinted by the system theme, with the body handed to a matching content composable;
 * the award dialog also loads a rewarded ad first and blocks dismissal until loading ends. The two
 * coin functions change the balance on the shared UserManager.user at once, then write it to the
 * user's Firestore document in a coroutine, flip the caller's MutableState flags on the result and
 * undo the local change on failure. The last two helpers open a URL through a view intent and find
 * the activity behind a context.
 */
package com.lorlenor.materialengineering.models

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.lorlenor.materialengineering.BuildConfig
import com.lorlenor.materialengineering.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Branches are tested in order, so each boundary belongs to the lower band: 25 gives red, 26
 * through 50 give yellow, 51 to 75 give the main blue, and anything above 75 gives green; negative
 * values fall in red.
 */
fun getAccuracyColor(accuracy: Int, isDarkMode: Boolean): Int {
    return when {
        accuracy <= 25 -> R.color.app_red_color
        accuracy > 25 && accuracy <= 50 -> if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
        accuracy > 50 && accuracy <= 75 -> R.color.main_blue_color
        else -> R.color.app_green_color
    }
}

/**
 * Logs only in debug builds.
 */
fun debugLog(tag: String, message: String) {
    if (BuildConfig.DEBUG) {
        Log.d(tag, message)
    }
}

/**
 * Shorter times rank better here, so the scale runs opposite to accuracy: up to 75000 is green,
 * 75001 through 150000 yellow, and anything larger red. Values are compared as given, with no unit
 * conversion, and negative input counts as green.
 */
fun getQuizTimeIndicationColor(
    timeTaken: Long,
    isDarkMode: Boolean
): Int {
    return when {
        timeTaken <= 75000 -> R.color.app_green_color
        timeTaken in 75001..150000 -> if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
        else -> R.color.app_red_color
    }
}

fun getCoinsColor(coins: Int, isDarkMode: Boolean): Int {
    return when {
        coins <= 50 -> R.color.app_red_color
        // Because 50 is already caught by the red branch above, this band only applies to 51
        // through 100; 101 and more are green.
        coins in 50..100 -> if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
        else -> R.color.app_green_color
    }
}

/**
 * Ranges overlap at their ends and the first matching branch wins, so each shared boundary goes to
 * the lower message: 20 gives dont_give_up, 35 got_some_right, 50 a_little_practice, 60
 * have_a_pass and 75 did_well. Only values above 100 reach all_right, while any negative value
 * gets dont_give_up.
 */
fun getScoreText(accuracy: Int): Int {
    return when {
        accuracy <= 20 -> R.string.dont_give_up
        accuracy in 20..35 -> R.string.got_some_right
        accuracy in 35..50 -> R.string.a_little_practice
        accuracy in 50..60 -> R.string.have_a_pass
        accuracy in 60..75 -> R.string.did_well
        accuracy in 75..100 -> R.string.did_awesome
        else -> R.string.all_right
    }
}

/**
 * A null selection means the question was left unanswered and maps to the theme's yellow;
 * otherwise the selected answer's correct flag picks green or red. The same three-way split drives
 * the text and icon helpers below.
 */
fun getAnswerIndicatorColor(
    selectedAnswer: Answer?,
    isDarkMode: Boolean
): Int {
    return if (selectedAnswer != null) {
        if (selectedAnswer.correct) {
            println("User got it right")
            R.color.app_green_color
        } else {
            println("User got it wrong")
            R.color.app_red_color
        }
    } else {
        println("User skipped question")
        if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
    }
}

/**
 * Same decision as getAnswerIndicatorColor, returning the label string for correct, wrong or
 * skipped.
 */
fun getSelectedAnswerText(selectedAnswer: Answer?): Int {
    return if (selectedAnswer != null) {
        if (selectedAnswer.correct) {
            println("User got it right")
            R.string.correct_str
        } else {
            println("User got it wrong")
            R.string.wrong_str
        }
    } else {
        println("User skipped question")
        R.string.skipped_str
    }
}

/**
 * Same decision again, returning a check, a cross or a dot drawable.
 */
fun getSelectedAnswerIcon(selectedAnswer: Answer?): Int {
    return if (selectedAnswer != null) {
        if (selectedAnswer.correct) {
            println("User got it right")
            R.drawable.round_check_24
        } else {
            println("User got it wrong")
            R.drawable.round_close_24
        }
    } else {
        println("User skipped question")
        R.drawable.round_fiber_manual_record_24
    }
}

/**
 * Called once per answer option of a question. The option the user picked is colored by its own
 * correctness; any other option, including every option when nothing was picked, is green only if
 * it is the correct one, so a wrong pick shows red next to the green correct option. Matching is
 * by id, not object identity.
 */
fun getAnswerBackgroundColor(
    currentAnswer: Answer,
    selectedAnswer: Answer?,
    isDarkMode: Boolean
): Int {
    return if (selectedAnswer != null && selectedAnswer.id == currentAnswer.id) {
        if (selectedAnswer.correct) {
            println("User got it right")
            R.color.app_green_color
        } else {
            R.color.app_red_color
        }
    } else {
        println("User skipped question")
        if (currentAnswer.correct) {
            R.color.app_green_color
        } else {
            if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light
        }
    }
}

/**
 * Text is white on every green or red background that getAnswerBackgroundColor produces; only the
 * remaining neutral options follow the theme, white in dark mode and black in light mode.
 */
fun getAnswerTextColor(
    currentAnswer: Answer,
    selectedAnswer: Answer?,
    isDarkMode: Boolean
): Int {
    return if (selectedAnswer != null && selectedAnswer.id == currentAnswer.id) {
        R.color.white
    } else {
        println("User skipped question")
        if (currentAnswer.correct) {
            R.color.white
        } else {
            if (isDarkMode) R.color.white else R.color.black
        }
    }
}

/**
 * Returns a plain key rather than a resource: the picked option yields "correct" or "wrong", an
 * unpicked correct option "correct", and every other unpicked option "skipped".
 */
fun getAnswerIndicatorIcon(
    currentAnswer: Answer,
    selectedAnswer: Answer?,
    isDarkMode: Boolean
): String {
    return if (selectedAnswer != null && selectedAnswer.id == currentAnswer.id) {
        if (selectedAnswer.correct) {
            println("User got it right")
            "correct"
        } else {
            "wrong"
        }
    } else {
        println("User skipped question")
        if (currentAnswer.correct) "correct" else "skipped"
    }
}

/**
 * Null averages count as zero. A change is reported only when a previous average above zero
 * exists, so a first attempt yields 0 rather than the full current value; for example last 60 and
 * current 45 give -15, while last null and current 80 give 0.
 */
fun getAccuracyChange(stat: Stat): Int {
    return if ((stat.lastAverageAccuracy ?: 0) > 0) {
        (stat.currentAverageAccuracy ?: 0) - (stat.lastAverageAccuracy ?: 0)
    } else 0
}

/**
 * Zero maps to the theme's gray, negative to red and positive to green, following the sign of the
 * value from getAccuracyChange.
 */
fun getAccuracyChangeColor(
    change: Int,
    isDarkMode: Boolean
): Int {
    return when {
        change == 0 -> {
            if (isDarkMode) R.color.gray_color_dark else R.color.gray_color_light
        }

        change < 0 -> {
            R.color.app_red_color
        }

        else -> {
            R.color.app_green_color
        }
    }
}

/**
 * Picks uniformly from the nine fixed amounts, so the result is always one of these values,
 * between 100 and 250.
 */
fun getRandomCoinsInteger(): Int {
    val numbers = listOf(100, 115, 125, 135, 140, 150, 200, 220, 250)
    return numbers.random()
}

/**
 * Generic two-button dialog; back presses and outside taps call onDismiss, while the button
 * callbacks are passed straight to CustomAppDialogContent without an added dismiss here.
 */
@Composable
fun CustomAppDialog(
    title: String,
    message: String,
    positiveButtonText: String,
    negativeButtonText: String,
    onDismiss: () -> Unit,
    onPositiveClick: () -> Unit,
    onNegativeClick: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        // Reads the device's dark setting directly rather than taking an isDarkMode argument like
        // the color helpers above.
        val backgroundColor = if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(id = backgroundColor)
            ),
        ) {
            CustomAppDialogContent(
                title = title,
                message = message,
                onNegativeClick = onNegativeClick,
                onPositiveClick = onPositiveClick,
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText
            )
        }
    }
}

/**
 * Starts loading a rewarded ad as soon as the dialog enters composition and shows the coin award
 * body meanwhile. The loaded ad, or null, and the loading flag are passed down to
 * CoinsAwardCardContent, which decides what to do with them.
 */
@Composable
fun CoinsAwardDialog(
    title: Int,
    message: Int,
    coins: Int,
    onDismiss: () -> Unit,
    onRewardedAd: () -> Unit
) {
    val context = LocalContext.current
    val adRequest = AdRequest.Builder().build()
    // Both values live in remember, so they survive recomposition but start over whenever this
    // dialog leaves composition and is shown again.
    var loadingAd by remember { mutableStateOf(false) }
    var mRewardedAd by remember { mutableStateOf<RewardedAd?>(null) }

    // The constant key runs this block once per entry into composition, so recomposition does not
    // start another load.
    LaunchedEffect(true) {
        loadingAd = true
        RewardedAd.load(
            context,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            adRequest,
            object : RewardedAdLoadCallback() {
                // On a failed load the flag is cleared before onDismiss so the dialog is no longer
                // held open; the user sees a short toast while the full error details go only to
                // the log.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mRewardedAd = null
                    val errorMessage = "Failed to load ad, No internet connection\n" +
                            "message = ${adError.message}\n" +
                            "cause = ${adError.cause}\n" +
                            "responseInfo = ${adError.responseInfo}\n" +
                            "domain = ${adError.domain} code = ${adError.code}"
                    Log.e("AdManagerDialog", errorMessage)
                    Toast.makeText(
                        context,
                        "No internet connection",
                        Toast.LENGTH_LONG
                    ).show()
                    loadingAd = false
                    onDismiss()
                }

                override fun onAdLoaded(loadedAd: RewardedAd) {
                    mRewardedAd = loadedAd
                    Log.d("AdManagerDialog", "Ad was loaded.")
                    // The full-screen callback is attached before loadingAd is cleared, so the ad
                    // already carries it when the content can first use it.
                    mRewardedAd?.let { ad ->
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdClicked() {
                                debugLog("AdManagerDialog", "Ad was clicked.")
                                if (BuildConfig.DEBUG) {
                                    Toast.makeText(
                                        context,
                                        "Ad was clicked. From Ad",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            override fun onAdDismissedFullScreenContent() {
                                debugLog("AdManagerDialog", "Ad dismissed fullscreen content.")
                                // Clearing the reference after the ad closes keeps the same ad
                                // object from being offered again, since a rewarded ad can be
                                // shown only once.
                                mRewardedAd = null
                                if (BuildConfig.DEBUG) {
                                    Toast.makeText(
                                        context,
                                        "Ad dismissed fullscreen content.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                debugLog("AdManagerDialog", "Ad failed to show fullscreen content.")
                                mRewardedAd = null
                                if (BuildConfig.DEBUG) {
                                    Toast.makeText(
                                        context,
                                        "Ad failed to show fullscreen content.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            override fun onAdImpression() {
                                debugLog("AdManagerDialog", "Ad recorded an impression.")
                                if (BuildConfig.DEBUG) {
                                    Toast.makeText(
                                        context,
                                        "Ad recorded an impression.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            override fun onAdShowedFullScreenContent() {
                                debugLog("AdManagerDialog", "Ad showed fullscreen content.")
                                if (BuildConfig.DEBUG) {
                                    Toast.makeText(
                                        context,
                                        "Ad showed fullscreen content.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                    loadingAd = false
                }
            })
    }

    // The dialog cannot be dismissed while the ad is still loading
    Dialog(
        onDismissRequest = {
            if (!loadingAd) {
                // Back presses and outside taps are ignored until the load has either succeeded or
                // failed.
                onDismiss()
            }
        }
    ) {
        val backgroundColor = if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(colorResource(id = backgroundColor)),
        ) {
            CoinsAwardCardContent(
                title = title,
                message = message,
                loadingAd = loadingAd,
                rewardedAd = mRewardedAd,
                context = context,
                tag = "AdManagerDialog",
                coins = coins,
                onDismiss = onDismiss,
                onRewardedAd = onRewardedAd
            )
        }
    }
}

/**
 * Shows the outcome of a coin award; outside taps and back call onDismiss, and only
 * onClaimCoinsClick reaches the content.
 */
@Composable
fun CoinsAwardedDialog(
    coins: Int,
    onDismiss: () -> Unit,
    onClaimCoinsClick: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss
    ) {
        val backgroundColor = if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(id = backgroundColor)
            ),
        ) {
            CoinsAwardedDialogContent(
                coins = coins,
                onClaimCoinsClick = onClaimCoinsClick
            )
        }
    }
}

/**
 * Same dialog shell as CustomAppDialog, with the body from AppRateDialogContent.
 */
@Composable
fun AppRateDialog(
    title: String,
    message: String,
    positiveButtonText: String,
    negativeButtonText: String,
    onDismiss: () -> Unit,
    onPositiveClick: () -> Unit,
    onNegativeClick: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        val backgroundColor = if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(colorResource(id = backgroundColor)),
        ) {
            AppRateDialogContent(
                title = title,
                message = message,
                onNegativeClick = onNegativeClick,
                onPositiveClick = onPositiveClick,
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText
            )
        }
    }
}

/**
 * Charges coins, 50 by default, to unlock the quiz answer review. The local balance is lowered
 * before any network call, so the UI shows the new amount at once; for example 120 coins become
 * 70. debitingCoins stays true until Firestore answers, and only a successful write sets
 * showQuizAnswers. Failures add the coins back on the same user object.
 */
fun CoroutineScope.debitCoinsAndReviewAnswers(
    debitingCoins: MutableState<Boolean>,
    showQuizAnswers: MutableState<Boolean>,
    context: Context,
    coinsToDebit: Int = 50
) {
    if (UserManager.user != null) {
        // A second tap while the debit is running is ignored.
        if (debitingCoins.value) return
        // Not null here because of the check above; the rollback branches later change this same
        // object again.
        val currentUser = UserManager.user!!
        val coinsToNew = currentUser.coins - coinsToDebit
        currentUser.coins = coinsToNew
        UserManager.user = currentUser
        // Set synchronously, before the coroutine starts, so a second call made before the
        // launched block runs already sees the flag.
        debitingCoins.value = true
        launch {
            val database = FirebaseFirestore.getInstance()
            val auth = Firebase.auth
            @Suppress("UNUSED_VARIABLE")
            val firebaseUser = auth.currentUser
            // The user document lives at All_Apps/Material_Engineering_Quiz/AllUsers/{uid}, keyed
            // by the Firebase Auth uid rather than by anything on UserManager.user.
            val usersRef = database.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("AllUsers")
            val userId = auth.currentUser?.uid
            // With no signed-in Firebase user the uid is null and the non-null assertion throws,
            // which lands in the catch below and rolls the local balance back. Write errors arrive
            // later through the failure listener instead, not through this catch.
            try {
                val ref = usersRef.document(
                    userId!!
                )
                // Writes the already computed total rather than an increment, so the server
                // balance becomes exactly the local value computed before launch.
                ref.update("coins", coinsToNew)
                    .addOnSuccessListener {
                        // The debit is stamped only once the coins are written.
                        ref.update("lastDebitedAt", Date())
                        Log.e("CoinsUpdated", "Coins updated successfully")
                        debitingCoins.value = false
                        showQuizAnswers.value = true
                    }
                    .addOnFailureListener { e ->
                        Log.e("CoinsUpdated", "Coins update Failed with", e)
                        // The server kept the old balance, so the local one gets the coins back.
                        currentUser.coins += coinsToDebit
                        debitingCoins.value = false
                        Toast.makeText(context, "Coins update Failed", Toast.LENGTH_SHORT).show()
                    }
            } catch (e: Exception) {
                Log.e("UserRepository", "Error fetching user", e)
                currentUser.coins += coinsToDebit
                debitingCoins.value = false
                Toast.makeText(context, "Error fetching user", Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        Toast.makeText(context, "User is null", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Credits coins, 100 by default, in the same way as debitCoinsAndReviewAnswers: the local balance
 * rises first, say 40 to 140, the total is written to the same Firestore document, and a success
 * sets coinsAdded while a failure takes the coins off again. addingCoins is not checked on entry
 * and is only raised once the coroutine starts running.
 */
fun CoroutineScope.addUserCoins(
    addingCoins: MutableState<Boolean>,
    coinsAdded: MutableState<Boolean>,
    context: Context,
    coinsToAdd: Int = 100
) {
    if (UserManager.user != null) {
        val currentUser = UserManager.user
        currentUser?.let {
            val coinsToNew = currentUser.coins + coinsToAdd
            currentUser.coins = coinsToNew
            UserManager.user = currentUser
            launch {
                addingCoins.value = true
                val database = FirebaseFirestore.getInstance()
                val auth = Firebase.auth
                @Suppress("UNUSED_VARIABLE")
                val firebaseUser = auth.currentUser
                val usersRef = database.collection("All_Apps")
                    .document("Material_Engineering_Quiz")
                    .collection("AllUsers")
                val userId = auth.currentUser?.uid
                try {
                    val ref = usersRef.document(
                        userId!!
                    )
                    ref.update("coins", coinsToNew)
                        .addOnSuccessListener {
                            // The credit is stamped only once the coins are written.
                            ref.update("lastCreditedAt", Date())
                            Log.e("CoinsUpdated", "Coins updated successfully")
                            addingCoins.value = false
                            coinsAdded.value = true
                        }
                        .addOnFailureListener { e ->
                            Log.e("CoinsUpdated", "Coins update Failed with", e)
                            // The server kept the old balance, so the local one loses the coins again.
                            currentUser.coins -= coinsToAdd
                            addingCoins.value = false
                            Toast.makeText(context, "Coins update Failed", Toast.LENGTH_SHORT).show()
                        }
                } catch (e: Exception) {
                    Log.e("UserRepository", "Error fetching user", e)
                    currentUser.coins -= coinsToAdd
                    addingCoins.value = false
                    Toast.makeText(context, "Error fetching user", Toast.LENGTH_SHORT).show()
                }
            }
        }
    } else {
        Toast.makeText(context, "User is null", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Opens the URL in whichever app handles a view intent. No new-task flag is added, so it is meant
 * for an activity context; any exception from startActivity, such as no app being able to handle
 * the link, is swallowed and the call simply does nothing.
 */
fun openUrl(
    activityContext : Context,
    appURL : String
){
    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    intent.data = Uri.parse(appURL)
    try{
        activityContext.startActivity(intent)
    }catch (e: Exception){ }
}

/**
 * Walks down the chain of wrapped base contexts, since a context such as Compose's LocalContext
 * may be a wrapper around the activity. Returns the first AppCompatActivity found, or null once
 * the chain reaches a context that is not a wrapper, as happens from an application context or
 * from a plain Activity that is not an AppCompatActivity.
 */
fun Context.findActivity(): AppCompatActivity? {
    var currentContext = this
    while (currentContext is ContextWrapper) {
        if (currentContext is AppCompatActivity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }
    return null
}
