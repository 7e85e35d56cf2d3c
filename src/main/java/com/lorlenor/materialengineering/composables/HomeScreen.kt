/*
 * Builds the home screen, which shows a topic list filtered by a search query, a coin badge, and a
 * chain of prompts for user feedback, ratings and coins. Topic data, the loading flag, the search
 * text and the signed-in user come from HomeViewModel's flows, and search edits go back through
 * onSearchQueryChanged. Local state flags decide which single dialog or bottom sheet appears.
 * SharedPreferences values read through Prefs make the feedback and rating prompts persist across
 * launches. Two launch effects run on first composition to check the network, sign in anonymously
 * if needed, count app launches and request notification permission.
 */
package com.lorlenor.materialengineering.composables

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.AppRateDialog
import com.lorlenor.materialengineering.models.CoinsAwardDialog
import com.lorlenor.materialengineering.models.CoinsAwardedDialog
import com.lorlenor.materialengineering.models.CustomAppDialog
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.getCoinsColor
import com.lorlenor.materialengineering.models.getRandomCoinsInteger
import com.lorlenor.materialengineering.models.openUrl
import com.lorlenor.materialengineering.nework_connectivity.NetworkUtils
import com.lorlenor.materialengineering.viewmodels.HomeViewModel
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * Dialogs are drawn inside the same Box before the main content, and each one is opened by setting
 * its own Boolean flag. The network flag is filled only once by the first launch effect, so every
 * network-gated action uses the connectivity recorded when the screen first appeared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    model: HomeViewModel = viewModel()
) {
    // A collectAsState call with no initial value needs a StateFlow, so each of these values is
    // the flow's current value, and the screen recomposes whenever a new value is emitted.
    val items by model.items.collectAsState()
    val systemDarkMode = isSystemInDarkTheme()
    val isLoading by model.isTopicsLoading.collectAsState()
    val searchQuery by model.searchQuery.collectAsState()
    val filteredTopics by model.filteredTopics.collectAsState()
    val appUser by model.appUser.collectAsState()
    val userRated = remember { mutableStateOf(false) }
    val showModal = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val bottomSheetState = rememberModalBottomSheetState()
    val feelingBottomSheetState = rememberModalBottomSheetState()
    val selectedTopic = remember { mutableStateOf<Topic?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // The screen needs an Activity as its context because both the permission launcher and openUrl
    // depend on it. If it is hosted elsewhere, this cast throws.
    val context = LocalContext.current as Activity
    val auth = Firebase.auth
    var anonymousUid by remember { mutableStateOf<String?>(null) }
    val isInternetAvailable = remember { mutableStateOf(false) }
    val showNetworkError = remember { mutableStateOf(false) }
    val showCoinsDialog = remember { mutableStateOf(false) }
    var showCoinsAwarded by remember { mutableStateOf(false) }
    val prefs = Prefs(context)
    // remember evaluates this once, on first composition. Rate status 0 means the user has not yet
    // answered the feeling sheet, because answering sets it to 1 or 2. Once it is set, the sheet
    // never appears again.
    var showFeelingModal by remember {
        mutableStateOf(
            prefs.userInteractionPrefs && prefs.userRateStatusPrefs == 0
        )
    }
    // The dialog needs a status of 1, which only the "happy" answer sets, plus at least three
    // counted launches while the app is unrated. The launch effect below increments the count
    // after this value is read. So with a stored count of 2, the dialog stays hidden and the count
    // becomes 3. The dialog can then appear the next time the screen is composed fresh.
    var showRateDialog by remember {
        mutableStateOf(
            !prefs.userRatedPrefs
                    && prefs.userRateStatusPrefs == 1
                    && prefs.appLaunchCountPrefs >= 3
        )
    }
    // This store page address is built from the running package name. The rate dialog's positive
    // button opens it.
    val playStoreUrl =
        "https://play.google.com/store/apps/details?id=" + context.packageName
    // coinsTitle and coinsMessage hold string resource ids rather than text, so each caller can
    // choose its own wording before it opens the coins dialog. coinsToAward carries the drawn
    // amount over to the "awarded" dialog.
    val coinsToAward = remember { mutableIntStateOf(0) }
    val coinsTitle = remember { mutableIntStateOf(0) }
    val coinsMessage = remember { mutableIntStateOf(0) }
    // Read again on every recomposition from the shared user, which each coin change updates in
    // place. Until a user is there, the collected appUser is read instead, so the fetch recomposes
    // the screen. A missing user shows as 0.
    val coins = UserManager.user?.coins ?: appUser?.coins ?: 0

    // Checks whether the given user is signed in anonymously
    fun isCurrentUserAnonymous(user: FirebaseUser?): Boolean {
        return user?.isAnonymous ?: false
    }

    val currentUser = auth.currentUser

    LaunchedEffect(UserManager.user) {
        snapshotFlow {
            UserManager.user?.coins ?: 0
        }.collect(CoinsUpdatedCollector)
    }

    // Keying the effect on Unit makes it run once for each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        // Check internet availability
        isInternetAvailable.value = NetworkUtils.isNetworkAvailable(context)

        // With no current Firebase user, an anonymous account is created. The uid is set later, in
        // the completion listener, so it stays null until the sign-in task finishes. A failed
        // sign-in only logs and leaves it null.
        if (auth.currentUser == null) {
            auth.signInAnonymously()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        anonymousUid = auth.currentUser?.uid
                        Log.d("HomeScreen", "Anonymous user created: $anonymousUid")
                    } else {
                        Log.e("HomeScreen", "Anonymous user creation failed", task.exception)
                    }
                }
        } else {
            anonymousUid = auth.currentUser?.uid

        }
    }

    // Before Android 13 there is no runtime notification permission, so this starts as true. On
    // Android 13 and later it reflects the permission currently granted.
    var hasNotificationPermission by remember {
        mutableStateOf(
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
            else ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The result is saved both to screen state and to prefs. After a denial, userNotificationPrefs
    // is false, which stops the launch effect from asking again on later visits.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            hasNotificationPermission = it
            prefs.userNotificationPrefs = it
        }
    // Saved with the screen's state, so a return to the Home tab or a rotation does not count
    // another launch; a new launch of the app starts it at false.
    var launchCounted by rememberSaveable { mutableStateOf(false) }
    // This effect also runs once per entry into composition. It increments the launch count once
    // per app launch and may request notification permission.
    LaunchedEffect(true) {
        Log.e("HomeScreen", "Home screen has come to view")

        // The count only grows while the app is unrated. After the user taps "rate", the count
        // stops changing.
        if (!prefs.userRatedPrefs && !launchCounted) {
            launchCounted = true
            prefs.appLaunchCountPrefs = prefs.appLaunchCountPrefs + 1
        }
        // Request notification permission for Android 13 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The system prompt is shown only when the permission is missing and the stored
            // preference still allows asking.
            if (!hasNotificationPermission && prefs.userNotificationPrefs) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

        } else {
            Log.e("Permission", "No permission required")
        }
    }

    // This sheet collects how the user feels. Its answer moves the rate status from 0 to either 1
    // or 2.
    if (showFeelingModal) {
        ModalBottomSheet(
            onDismissRequest = { showFeelingModal = false },
            sheetState = feelingBottomSheetState,
            containerColor = colorResource(
                if (isSystemInDarkTheme()) R.color.primary_bg_color_dark else R.color.primary_bg_color_light
            ),
            // Drag handle shown at the top of the bottom sheet.
            dragHandle = { BottomSheetDefaults.DragHandle() }
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row {
                    Spacer(Modifier.weight(1f))
                    Text(
                        stringResource(R.string.user_feeling_message),
                        color = colorResource(
                            if (isSystemInDarkTheme()) R.color.white else R.color.black
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        )
                    )
                    Spacer(Modifier.weight(1f))
                }

                // Two equal-weight spacers split the row's free space evenly, centring the text
                // horizontally.
                Row {
                    Spacer(
                        modifier =
                            Modifier.weight(
                                weight = 1f,
                            ),
                    )
                    Text(
                        text = stringResource(R.string.user_happy),
                        color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                        fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                    )
                    Spacer(
                        modifier =
                            Modifier.weight(
                                weight = 1f,
                            ),
                    )
                }
                // Clicks are handled only while the sheet is fully visible, so taps during its
                // show or hide animation do nothing. "Happy" sets status 1 and opens the rate
                // dialog at once, without waiting for the three-launch threshold used on later
                // launches.
                Button(
                    onClick = {
                        if (feelingBottomSheetState.isVisible) {
                            showFeelingModal = false
                            prefs.userRateStatusPrefs = 1
                            showRateDialog = true
                        }
                    },
                    modifier = Modifier
                        .padding(vertical = 5.dp)
                        .heightIn(min = 35.dp, max = 40.dp), // Min and max height
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(
                            if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                        )
                    )
                ) {
                    Text(
                        text = stringResource(R.string.happy),
                        color = colorResource(
                            if (isSystemInDarkTheme()) R.color.app_color_dark else R.color.app_color_light
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    )
                }
                // Same centred layout as the row above, with the unhappy message.
                Row {
                    Spacer(
                        modifier =
                            Modifier.weight(
                                weight = 1f,
                            ),
                    )
                    Text(
                        text = stringResource(R.string.user_unhappy),
                        color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                        fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                    )
                    Spacer(
                        modifier =
                            Modifier.weight(
                                weight = 1f,
                            ),
                    )
                }
                // "Sad" sets status 2. The feeling sheet needs status 0 and the rate dialog needs
                // status 1, so neither prompt appears again after this answer.
                Button(
                    onClick = {
                        if (feelingBottomSheetState.isVisible) {
                            showFeelingModal = false
                            prefs.userRateStatusPrefs = 2
                        }
                    },
                    modifier = Modifier
                        .padding(vertical = 5.dp)
                        .heightIn(min = 35.dp, max = 40.dp), // Min and max height
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(
                            if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                        )
                    ),
                ) {
                    Text(
                        text = stringResource(R.string.sad),
                        color = colorResource(
                            if (isSystemInDarkTheme()) R.color.app_color_dark else R.color.app_color_light
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        ),
                    )
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                colorResource(
                    if (isSystemInDarkTheme()) R.color.primary_bg_color_dark
                    else R.color.primary_bg_color_light
                )
            )
    ) {
        if (showRateDialog) {
            // onDismiss does nothing, so the dialog closes only through its two buttons. "Yes"
            // opens the store page and marks the app as rated, which also stops the launch
            // counting. "Later" resets the count to 0, so three more counted launches are needed
            // before it can reappear.
            AppRateDialog(
                title = stringResource(R.string.rate_us),
                message = stringResource(R.string.rate_us_message),
                positiveButtonText = stringResource(R.string.rate_yes),
                negativeButtonText = stringResource(R.string.rate_later),
                onDismiss = { /* No-op for app rating, only Yes or No */ },
                onPositiveClick = {
                    Log.d("CustomDialog", "Positive button clicked")
                    openUrl(context, playStoreUrl)
                    showRateDialog = false
                    prefs.userRatedPrefs = true
                },
                onNegativeClick = {
                    Log.d("CustomDialog", "Negative button clicked")
                    showRateDialog = false
                    prefs.appLaunchCountPrefs = 0
                }
            )
        }
        // Both the coin badge and topic rows open this dialog after setting the title and message
        // ids. The drawn amount is copied into coinsToAward when the reward arrives, so the
        // follow-up dialog can show the same figure.
        if (showCoinsDialog.value) {
            // Remembered while the dialog is open, so recompositions keep the offered amount.
            val coins by remember { mutableIntStateOf(getRandomCoinsInteger()) }
            CoinsAwardDialog(
                title = coinsTitle.intValue,
                message = coinsMessage.intValue,
                coins = coins,
                onDismiss = { showCoinsDialog.value = false },
                onRewardedAd = {
                    coinsToAward.intValue = coins
                    showCoinsAwarded = true
                }
            )
        }
        if (showCoinsAwarded) {
            // Confirming clears the pending amount back to 0. A plain dismiss hides the dialog but
            // leaves the amount in place.
            CoinsAwardedDialog(
                coinsToAward.intValue,
                onDismiss = { showCoinsAwarded = false },
                onClaimCoinsClick = {
                    showCoinsAwarded = false
                    coinsToAward.intValue = 0
                }
            )
        }
        // All three ways out of this dialog only hide it. No retry is attempted and the network
        // flag is not checked again.
        if (showNetworkError.value) {
            CustomAppDialog(
                title = stringResource(R.string.network_error),
                message = stringResource(R.string.network_error_description),
                positiveButtonText = stringResource(R.string.ok_str),
                negativeButtonText = stringResource(R.string.cancel_str),
                onDismiss = { showNetworkError.value = false },
                onPositiveClick = {
                    Log.d("CustomDialog", "Positive button clicked")
                    showNetworkError.value = false
                },
                onNegativeClick = {
                    Log.d("CustomDialog", "Negative button clicked")
                    showNetworkError.value = false
                }
            )
        }
        // While topics load, only the centered spinner is drawn. The header, search field and list
        // appear once loading is false.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = colorResource(
                    if (isSystemInDarkTheme()) R.color.app_yellow_color_dark
                    else R.color.app_yellow_color_light
                )
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth()
                ) {
                    // The greeting is empty until a user with a name is present. Otherwise it
                    // reads "Hi, " followed by the user name.
                    Text(
                        text = UserManager.user?.userName?.let { "Hi, $it" } ?: "",
                        modifier = Modifier.weight(1f),
                        color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_medium)
                        ),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                    )

                }

                Row(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .fillMaxWidth()
                ) {
                    Text(
                        text = stringResource(R.string.choose_topic),
                        modifier = Modifier.weight(1f),
                        color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                        fontSize = 15.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        ),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Start
                    )
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Tapping the coin badge with network available opens the coins dialog
                        // using the more-coins wording. Without network it opens the network error
                        // dialog instead.
                        Row(
                            modifier = Modifier
                                .clickable {
                                    if (isInternetAvailable.value) {
                                        coinsTitle.intValue = R.string.more_coins
                                        coinsMessage.intValue = R.string.more_coins_message
                                        showCoinsDialog.value = true
                                    } else {
                                        showNetworkError.value = true
                                    }
                                }
                                .border(
                                    BorderStroke(
                                        1.dp,
                                        color = colorResource(
                                            getCoinsColor(UserManager.user?.coins ?: 0, systemDarkMode)
                                        )
                                    ), RoundedCornerShape(15.dp)
                                )
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.star),
                                contentDescription = "Search Icon",
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 0.dp)
                            )
                            // The text uses the coins value read above, so a missing user shows as
                            // "0".
                            Text(
                                coins.toString(),
                                modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                                color = colorResource(
                                    getCoinsColor(UserManager.user?.coins ?: 0, systemDarkMode)
                                ),
                                fontSize = 14.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_bold)
                                ),
                                textAlign = androidx.compose.ui.text.style.TextAlign.End
                            )
                        }
                    }
                }
                // Search field
                CustomTextField(
                    value = searchQuery,
                    onValueChange = { model.onSearchQueryChanged(it) },
                    modifier = Modifier
                        .padding(vertical = 2.dp)
                        .fillMaxWidth()
                )
                // This list renders filteredTopics. Typing in the search field calls
                // onSearchQueryChanged, and the view model's filtered flow then drives what is
                // shown here.
                LazyColumn(
                    modifier = Modifier.padding(vertical = 2.dp)
                ) {
                    // Each row writes into the screen's state. Selection updates selectedTopic. A
                    // coins request sets its own title and message resource ids before opening
                    // the shared coins dialog. A network failure opens the shared error dialog.
                    items(filteredTopics.size) { index ->
                        TopicItemContent(
                            filteredTopics,
                            context,
                            selectedTopic,
                            isInternetAvailable,
                            coinsTitle,
                            coinsMessage,
                            showCoinsDialog,
                            showNetworkError,
                        )(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Shows one topic as two plain text lines, labeled with its title and its type.
 */
@Composable
fun ItemRow(topic: Topic) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(text = "Name: ${topic.title}")
        Text(text = "Description: ${topic.type}")
    }
}
