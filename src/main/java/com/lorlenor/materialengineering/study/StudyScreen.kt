/*
 * Renders the study screen, where a user browses and searches topics and sees their coin balance.
 * StudyScreen collects HomeViewModel's flows for loading state, search query and filtered topics.
 * While loading it shows only a spinner; otherwise it shows a greeting, a coins badge, a search
 * field and a lazy list of topic rows. On first composition it records whether the network is
 * available and signs the user in anonymously with Firebase when no user exists. A coin award
 * moves through two dialogs driven by boolean flags, and debit progress for each topic is kept in
 * a map keyed by topic id.
 */
package com.lorlenor.materialengineering.study

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.composables.CustomTextField
import com.lorlenor.materialengineering.models.CoinsAwardDialog
import com.lorlenor.materialengineering.models.CoinsAwardedDialog
import com.lorlenor.materialengineering.models.CustomAppDialog
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.getCoinsColor
import com.lorlenor.materialengineering.models.getRandomCoinsInteger
import com.lorlenor.materialengineering.nework_connectivity.NetworkUtils
import com.lorlenor.materialengineering.viewmodels.HomeViewModel
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * Holds all screen state in remember slots, so dialog flags, debit progress and the uid survive
 * recomposition but reset when the screen leaves composition; the view model defaults to the one
 * scoped by viewModel().
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyScreen(
   model: HomeViewModel = viewModel()) {

    val topics = model.items.collectAsState()
    val isDarkTheme = isSystemInDarkTheme()
    // collectAsState turns each StateFlow into Compose state, so a new value from the model
    // recomposes the parts of the screen that read it.
    val isTopicsLoading by model.isTopicsLoading.collectAsState()
    val searchQuery by model.searchQuery.collectAsState()
    val filteredTopics by model.filteredTopics.collectAsState()
    val appUser by model.appUser.collectAsState()
    val isSheetOpen = remember { mutableStateOf(false) }
    val isSheetExpanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState()
    val selectedItem = remember { mutableStateOf<Topic?>(null) }
    val context = LocalContext.current
    val activity = context as Activity
    val rowsCoroutineScope = rememberCoroutineScope()

    val auth = Firebase.auth
    var anonymousUid by remember { mutableStateOf<String?>(null) } // Store the anonymous user's UID
    var showError by remember { mutableStateOf(false) }
    // The map is never changed in place; each update builds a new map, so the
    // MutableState sees a new value and recomposes. A topic id with no entry counts as not
    // debited.
    val debitingCoinsMap = remember { mutableStateOf<Map<String, Boolean>>(mutableMapOf()) } // Map to track debiting coins state for each key

    val currentUser = auth.currentUser
    fun isCurrentUserAnonymous(user: FirebaseUser?): Boolean = user?.isAnonymous ?: false

    var isInternetAvailable by remember { mutableStateOf(false) }
    var showNetworkError by remember { mutableStateOf(false) }
    val showCoinsDialogState = remember { mutableStateOf(false) }
    var showCoinsDialog by showCoinsDialogState
    var showCoinsAwarded by remember { mutableStateOf(false) }
    // coinsDialogTitle and coinsDialogMessage hold string resource ids, not text; both start at 0
    // and are always assigned together just before showCoinsDialog is set to true.
    var coinsToAward by remember { mutableIntStateOf(0) }
    val coinsDialogTitleState = remember { mutableIntStateOf(0) }
    var coinsDialogTitle by coinsDialogTitleState
    val coinsDialogMessageState = remember { mutableIntStateOf(0) }
    var coinsDialogMessage by coinsDialogMessageState
    // UserManager is not snapshot state, so the keys rebuild this when the user arrives, a coins
    // dialog opens or closes, or a row's debit starts or ends; with no user the badge shows 0.
    val coins by remember(appUser, showCoinsDialog, showCoinsAwarded, debitingCoinsMap.value) {
        derivedStateOf { UserManager.user?.coins ?: 0 }
    }
    LaunchedEffect(UserManager.user) {
        snapshotFlow { UserManager.user?.coins ?: 0 }
            .collect(CoinsUpdatedCollector)
    }


    // Keyed on Unit, this runs once each time the screen enters composition, so
    // isInternetAvailable is a snapshot taken then and nothing in this file refreshes it.
    LaunchedEffect(Unit) {
        isInternetAvailable = NetworkUtils.isNetworkAvailable(context)

        // Check if the user is already authenticated anonymously
        if (auth.currentUser == null) {
            // Not authenticated yet, create an anonymous user and store the UID
            auth.signInAnonymously().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    anonymousUid = user?.uid
                    Log.d("HomeScreen", "Anonymous user created: ${user?.uid}")
                } else {
                    Log.e("HomeScreen", "Anonymous user creation failed", task.exception)
                }
            }
        } else {
            // User is already authenticated (either anonymous or real), get the UID
            val user = auth.currentUser
            // An existing session, anonymous or signed in, is reused as is, and its uid is stored
            // in the same variable.
            anonymousUid = user?.uid
        }

    }


    Box (modifier = Modifier
        .fillMaxSize()
        .background(
            colorResource(
                id = if (isDarkTheme) R.color.primary_bg_color_dark
                else R.color.primary_bg_color_light
            )
        )
    ){

        // The title and message ids come from whichever trigger opened the dialog: the coins badge
        // uses the more_coins strings, and a topic row sets its own through the dialog states.
        if (showCoinsDialog) {
            // A random number of coins is drawn each time the dialog opens and kept while it stays
            // open; it becomes coinsToAward when the reward is paid.
            val drawnCoins = remember { getRandomCoinsInteger() }
            CoinsAwardDialog(
                coinsDialogTitle,
                coinsDialogMessage,
                drawnCoins,
                onDismiss = { showCoinsDialog = false },
                onRewardedAd = { coinsToAward = drawnCoins; showCoinsAwarded = true }  // Show the coins awarded dialog
            )
        }

        // The offline badge tap shows this dialog; each way out of it only hides it.
        if (showNetworkError) {
            CustomAppDialog(
                title = stringResource(R.string.network_error),
                message = stringResource(R.string.network_error_description),
                positiveButtonText = stringResource(R.string.ok_str),
                negativeButtonText = stringResource(R.string.cancel_str),
                onDismiss = { showNetworkError = false },
                onPositiveClick = { showNetworkError = false },
                onNegativeClick = { showNetworkError = false }
            )
        }

        // The second dialog shows the same coinsToAward value as the first. Confirming resets it
        // to 0, while dismissing only hides the dialog.
        if (showCoinsAwarded) {
            CoinsAwardedDialog(
                coinsToAward,
                onDismiss = { showCoinsAwarded = false },
                onClaimCoinsClick = {
                    // Reset state after the user confirms
                    showCoinsAwarded = false
                    coinsToAward = 0  // Reset coins
                })
        }


        // The dialogs above sit outside this branch, so they can still appear while topics load;
        // only the header, search field and list wait for loading to finish.
        if (isTopicsLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = colorResource(
                    id = if (isDarkTheme) R.color.app_yellow_color_dark
                    else R.color.app_yellow_color_light
                )
            )
        }
        else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, end = 16.dp, top = 8.dp),
            ) {
                // Header: Home.
                Row(modifier = Modifier
                    .fillMaxWidth()){
                    // The greeting is empty when there is no user or no userName; a userName of
                    // "learner" shows "Hi, learner".
                    Text(
                        modifier = Modifier.weight(1f),
                        text = UserManager.user?.userName?.let { "Hi, $it" } ?: "",
                        color = colorResource(if (isDarkTheme) R.color.white else R.color.black),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.Start,
                    )

                }//End of ROW One.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 4.dp)
                        .fillMaxWidth(),

                    ) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text = stringResource(id = R.string.choose_topic),
                        color = colorResource(if (isDarkTheme) R.color.white else R.color.black),
                        fontSize = 15.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                        textAlign = TextAlign.Start,
                    )
                    // The title and this row each take weight 1f, so they split the width equally,
                    // and End arrangement pushes the badge to the right edge.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.End
                    ){
                        // The whole badge is the click target; with network available it opens the
                        // award dialog, and without it the network error dialog.
                        Row(
                            modifier = Modifier
                                .clickable(onClick = {
                                    if (isInternetAvailable) {
                                        coinsDialogTitle = R.string.more_coins
                                        coinsDialogMessage = R.string.more_coins_message
                                        showCoinsDialog = true
                                    } else {
                                        showNetworkError = true
                                    }
                                })
                                .border(
                                    BorderStroke(
                                        1.dp,
                                        colorResource(
                                            getCoinsColor(
                                                UserManager.user?.coins ?: 0,
                                                isDarkTheme
                                            )
                                        )
                                    ),
                                    shape = RoundedCornerShape(15.dp)
                                )

                        ){
                            Image(
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(start = 0.dp, top = 0.dp, bottom = 0.dp, end = 0.dp),
                                painter = painterResource(id = R.drawable.star),
                                contentDescription = "Search Icon"
                            )
                            // The number shown comes from the derived coins state, while its
                            // colour reads UserManager directly; both fall back to 0 when there is
                            // no user.
                            Text(
                                modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                                text = coins.toString(),
                                color = colorResource(
                                    getCoinsColor(
                                        UserManager.user?.coins ?: 0,
                                        isDarkTheme
                                    )
                                ),
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold)),
                                textAlign = TextAlign.End,
                            )
                        }
                    }

                }// End of ROW Two

                    // Every keystroke goes to the model, and the field shows searchQuery back from
                    // the model's flow, so the typed text always passes through the view model.
                    CustomTextField(
                        value = searchQuery,
                        onValueChange = { query ->
                            model.onSearchQueryChanged(query)
                        },
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 2.dp)
                            .fillMaxWidth()
                    )
                    // The list renders filteredTopics rather than the full topics flow, so it
                    // shows whatever the model's filtering produces for the current query.
                    LazyColumn(modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 2.dp)) {
                        // Each row reads and writes only its own id's entry. For id "t7", a debit
                        // turns {} into {t7=true} and then {t7=false}, which shows the row's
                        // chevron again. All rows share rowsCoroutineScope for their coroutines, and a row
                        // opens the same award dialog with its own title and message ids.
                        items(filteredTopics.size)  { index ->
                            StudyScreenItemContent(
                                items = filteredTopics,
                                debitingCoinsMap = debitingCoinsMap,
                                coroutineScope = rowsCoroutineScope,
                                context = context,
                                selectedTopicState = selectedItem,
                                coinsDialogTitleState = coinsDialogTitleState,
                                coinsDialogMessageState = coinsDialogMessageState,
                                showCoinsDialogState = showCoinsDialogState,
                                index = index
                            )
                        }
                    }
            }//END OF COLUMN
    }//END OF BOX
}
}

/**
 * Shows a topic as two lines of text: the title labelled Name and the type labelled Description,
 * with 8dp of padding.
 */
@Composable
fun ItemRow(topic: Topic) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text("Name: ${topic.title}")
        Text("Description: ${topic.type}")
    }
}
