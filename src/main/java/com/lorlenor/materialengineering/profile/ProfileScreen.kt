package com.lorlenor.materialengineering.profile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.CoinsAwardDialog
import com.lorlenor.materialengineering.models.CoinsAwardedDialog
import com.lorlenor.materialengineering.models.CustomAppDialog
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.getRandomCoinsInteger
import com.lorlenor.materialengineering.models.openUrl
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch

//! ProfileScreen - Main user profile and settings interface
/*!
 This composable provides a profile and settings interface with:
 - Sign-up bottom sheet for anonymous users
 - Coin dialogs (award and awarded)
 - Account details (name and email)
 - Settings (notifications, rate us, more apps, privacy policy, support)
 - Reset attempts and delete account confirmation dialogs
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(model: ProfileViewModel = viewModel()) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // A new Prefs wrapper is created on every recomposition. Only its getter and setter calls are
    // used, so nothing is kept on the instance itself.
    val prefs = Prefs(context)
    val shouldResetAttempts = remember { mutableStateOf(false) }
    val shouldDeleteAccount = remember { mutableStateOf(false) }
    var hasNotificationPermission by remember {
        // Before API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so the flag
        // starts as true there. From 33 onwards it reflects the current grant state, checked once
        // when this state is first remembered.
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // The switch shows the saved preference, not hasNotificationPermission. Toggling it only
    // writes the preference, so it can read as on while the system permission is denied.
    var userNotificationPreference by remember {
        mutableStateOf(prefs.getUserNotificationPrefs())
    }

    // The listing URL is built from the running package name, so debug or flavor builds with a
    // different application id point at a different store page.
    val playStoreUrl = "https://play.google.com/store/apps/details?id=${context.packageName}"

    val showDialog = remember { mutableStateOf(false) }
    // The name is read once from UserManager when this state is first remembered. The account row
    // below reads UserManager.user directly instead.
    val userName = remember { mutableStateOf(UserManager.user?.userName ?: "") }

    // Observe UI state from ViewModel and local state
    val coroutineScope = rememberCoroutineScope()
    // questionsUsed, attemptsLoadingDone, showDialog, showInfoDialog and userName are collected or
    // remembered but are not read anywhere in this screen.
    val questionsUsed by model.attempts.collectAsState()
    val attemptsLoading by model.isAttemptsLoading.collectAsState()
    val attemptsLoadingDone by model.isAttemptsLoadingDone.collectAsState()

    val showInfoDialog = remember { mutableStateOf(false) }

    // Coin rewards system state
    var showCoinsDialog by remember { mutableStateOf(false) }
    var showCoinsAwarded by remember { mutableStateOf(false) }
    var coinsToAward by remember { mutableIntStateOf(0) }
    // These hold string resource ids, not text. 0 means nothing has been chosen yet, and the Get
    // button sets both before it raises showCoinsDialog.
    var coinsDialogTitle by remember { mutableIntStateOf(0) }
    var coinsDialogMessage by remember { mutableIntStateOf(0) }

    // Authentication state
    val user = Firebase.auth.currentUser

    // True when there is no signed-in account or the account is anonymous
    fun isCurrentUserAnonymous(user: FirebaseUser?): Boolean {
        // A null user counts as anonymous too. This means the sign-up row shows, and the name row
        // loses its rounded top corners, whenever no account is signed in at all.
        return user == null || user.isAnonymous
    }

    val dataMigrating by model.isDataMigrating.collectAsState()

    var showBottomSheet by remember { mutableStateOf(false) }
    var signupComplete by remember { mutableStateOf(false) }
    // A second coroutine scope next to coroutineScope. Only this one is used, to hide the bottom
    // sheet.
    val scope = rememberCoroutineScope()
    val bottomSheetState = rememberModalBottomSheetState()

    // Handle notification permission result
    val requestPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            hasNotificationPermission = isGranted
            // A permission result overwrites the user's stored notification preference with the
            // grant outcome. A denial turns the preference off in storage, but
            // userNotificationPreference is not updated here, so the switch keeps its old position
            // until this state is recreated.
            prefs.setUserNotificationPrefs(isGranted)
        }

    /**
     * Root container holding the dialogs, the bottom sheet and the settings content.
     */
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                colorResource(
                    id = when (isSystemInDarkTheme()) {
                        true -> R.color.primary_bg_color_dark
                        false -> R.color.primary_bg_color_light
                    }
                )
            )
    ) {
        if (showCoinsDialog) {
            // getRandomCoinsInteger() runs on every recomposition while showCoinsDialog is true,
            // so the amount drawn here can change between frames. The value is written into
            // coinsToAward each time, so the awarded dialog shows whatever was drawn last before
            // the user confirmed.
            val coins = getRandomCoinsInteger()
            // This is the only place coinsToAward is set to a non-zero value. CoinsAwardedDialog
            // reads it back, so the two dialogs agree only as long as this assignment stays in the
            // same pass as the CoinsAwardDialog call.
            coinsToAward = coins
            CoinsAwardDialog(
                dialogTitle = coinsDialogTitle,
                dialogMessage = coinsDialogMessage,
                coinsToAward = coins,
                onDismiss = { showCoinsDialog = false },
                onConfirm = { showCoinsAwarded = true }
            )
        }

        if (showCoinsAwarded) {
            CoinsAwardedDialog(
                coins = coinsToAward,
                onDismiss = { showCoinsAwarded = false },
                onConfirm = {
                    showCoinsAwarded = false
                    coinsToAward = 0
                }
            )
        }

        // In this dialog the positive (Reset) button only closes it. The negative button, wired to
        // onRetry, is the one that refetches attempts and user stats.
        if (shouldResetAttempts.value) {
            CustomAppDialog(
                dialogTitleStr = stringResource(id = R.string.confirm_action_str),
                dialogTextStr = stringResource(id = R.string.reset_attempts_description),
                dialogNegativeBtnTextStr = stringResource(id = R.string.cancel_str),
                dialogPositiveBtnTextStr = stringResource(id = R.string.reset_str),
                onDismiss = {
                    shouldResetAttempts.value = false
                },
                onConfirm = {
                    Log.d("CustomDialog", "Positive button clicked")
                    shouldResetAttempts.value = false
                },
                onRetry = {
                    Log.d("CustomDialog", "Negative button clicked")
                    shouldResetAttempts.value = false
                    model.fetchAttempts()
                    model.fetchUserStats()
                }
            )
        }

        // The sheet stays composed only while showBottomSheet is true. Swiping or tapping outside
        // goes through onDismissRequest, which skips the hide animation path used by the Done
        // button.
        if (showBottomSheet) {
            ModalBottomSheet(
                onDismissRequest = { showBottomSheet = false },
                sheetState = bottomSheetState,
                containerColor = colorResource(
                    id = when (isSystemInDarkTheme()) {
                        true -> R.color.primary_bg_color_dark
                        false -> R.color.primary_bg_color_light
                    }
                ),
                dragHandle = {
                    Icon(
                        modifier = Modifier
                            .width(40.dp)
                            .padding(horizontal = 8.dp)
                            .height(4.dp),
                        painter = painterResource(id = R.drawable.drag_handle),
                        contentDescription = "Drag Handle",
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.white
                                false -> R.color.black_all_color
                            }
                        )
                    )
                },
                content = {
                    if (!signupComplete) {
                        // Sign-up prompt, shown until GoogleSignInButton reports completion.
                        // signupComplete is never reset to false here, so reopening the sheet
                        // after a success shows the success view again.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {

                            //Sign up Title
                            Text(
                                text = stringResource(id = R.string.sign_up_str),
                                style = TextStyle(
                                    fontSize = 20.sp,
                                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
                                )
                            )

                            Spacer(modifier = Modifier.height(16.dp))

                            Text(
                                text = stringResource(id = R.string.signup_intro_str),
                                color = colorResource(
                                    id = when (isSystemInDarkTheme()) {
                                        true -> R.color.white
                                        false -> R.color.black
                                    }
                                ),
                                style = TextStyle(
                                    fontSize = 16.sp,
                                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                                )
                            )

                            Spacer(modifier = Modifier.height(16.dp))

                            // GoogleSignInButton reports a Boolean that replaces the sheet's
                            // content. true switches the sheet to the success view; false keeps
                            // the sign-up prompt.
                            GoogleSignInButton{
                                signupComplete = it
                            }
                        }
                    } else {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                modifier = Modifier
                                    .size(40.dp)
                                    .padding(end = 4.dp),
                                painter = painterResource(id = R.drawable.round_check_circle_24),
                                contentDescription = "Search Icon",
                                tint = colorResource(id = R.color.app_green_color)
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = stringResource(id = R.string.signup_success_title),
                                color = colorResource(
                                    id = when (isSystemInDarkTheme()) {
                                        true -> R.color.white
                                        false -> R.color.black
                                    }
                                ),
                                style = TextStyle(
                                    fontSize = 20.sp,
                                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
                                )
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = stringResource(id = R.string.signup_success_text),
                                color = colorResource(
                                    id = when (isSystemInDarkTheme()) {
                                        true -> R.color.white
                                        false -> R.color.black
                                    }
                                ),
                                style = TextStyle(
                                    fontSize = 16.sp,
                                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                                )
                            )

                            Spacer(modifier = Modifier.height(16.dp))
                            ElevatedButton(
                                onClick = {
                                    scope
                                        .launch { bottomSheetState.hide() }
                                        .invokeOnCompletion {
                                            // If the hide was cancelled or the sheet is still
                                            // visible, showBottomSheet stays true so the sheet is
                                            // not torn down while on screen.
                                            if (!bottomSheetState.isVisible) {
                                                showBottomSheet = false
                                            }
                                        }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = colorResource(
                                        id = when (isSystemInDarkTheme()) {
                                            true -> R.color.black_all_color
                                            false -> R.color.white_all_color
                                        }
                                    ),
                                    contentColor = colorResource(
                                        id = when (isSystemInDarkTheme()) {
                                            true -> R.color.white_all_color
                                            false -> R.color.black_all_color
                                        }
                                    )
                                ),
                                content = {
                                    Text(
                                        text = stringResource(id = R.string.done_str),
                                        fontSize = 14.sp,
                                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
                                    )
                                })
                        }
                    }
                },
            )
        }

        // Like the reset dialog, the positive (Delete) button only closes this dialog. The
        // negative button refetches attempts and stats, and no account deletion is called from
        // this screen.
        if (shouldDeleteAccount.value) {
            CustomAppDialog(
                dialogTitleStr = stringResource(id = R.string.confirm_action_str),
                dialogTextStr = stringResource(id = R.string.delete_account_description),
                dialogNegativeBtnTextStr = stringResource(id = R.string.cancel_str),
                dialogPositiveBtnTextStr = stringResource(id = R.string.delete_str),
                onDismiss = {
                    shouldDeleteAccount.value = false
                },
                onConfirm = {
                    Log.d("CustomDialog", "Positive button clicked")
                    shouldDeleteAccount.value = false
                },
                onRetry = {
                    Log.d("CustomDialog", "Negative button clicked")
                    shouldDeleteAccount.value = false
                    model.fetchAttempts()
                    model.fetchUserStats()
                }
            )
        }

        // The header column and the scrolling column below are both direct children of the same
        // Box with fillMaxSize. They are drawn on top of each other, so the title sits under the
        // scrolled content rather than above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center
            ) {
                // Equal weights on both sides center the title within the row.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(id = R.string.settings_str),
                    color = colorResource(
                        id = when (isSystemInDarkTheme()) {
                            true -> R.color.white
                            false -> R.color.black
                        }
                    ),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )
                Spacer(modifier = Modifier.weight(1f))
            }


        }

        // The main settings list. verticalScroll comes before padding, so the 16dp padding scrolls
        // with the content instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = stringResource(id = R.string.coins_str),
                modifier = Modifier.padding(start = 5.dp, end = 8.dp),
                color = colorResource(
                    id = when (isSystemInDarkTheme()) {
                        true -> R.color.gray_color_dark
                        false -> R.color.gray_color_light
                    }
                ),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                textAlign = TextAlign.End
            )

            Row(
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 0.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    painter = painterResource(id = R.drawable.star),
                    contentDescription = "Search Icon",
                    modifier = Modifier
                        .size(24.dp)
                        .padding(start = 5.dp)
                )
                Text(
                    text = stringResource(id = R.string.more_coins),
                    modifier = Modifier.padding(start = 5.dp, end = 8.dp),
                    color = colorResource(
                        id = when (isSystemInDarkTheme()) {
                            true -> R.color.white
                            false -> R.color.black
                        }
                    ),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold)),
                    textAlign = TextAlign.End
                )

                Spacer(modifier = Modifier.weight(1f))

                // The title and message ids are set before the flag, so CoinsAwardDialog never
                // composes with the 0 placeholders.
                Button(
                    onClick = {
                        coinsDialogTitle = R.string.more_coins
                        coinsDialogMessage = R.string.more_coins_message
                        showCoinsDialog = true
                    },
                    modifier = Modifier
                        .padding(start = 8.dp, top = 2.dp, end = 10.dp, bottom = 2.dp)
                        .heightIn(min = 35.dp, max = 40.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.main_blue_color
                                false -> R.color.main_blue_color
                            }
                        )
                    ),
                    content = {
                        Text(
                            text = stringResource(id = R.string.get_str),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                            textAlign = TextAlign.End
                        )
                    }
                )
            }

            Text(
                text = stringResource(id = R.string.account_str),
                modifier = Modifier.padding(start = 5.dp, top = 15.dp, end = 8.dp),
                color = colorResource(
                    id = when (isSystemInDarkTheme()) {
                        true -> R.color.gray_color_dark
                        false -> R.color.gray_color_light
                    }
                ),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                textAlign = TextAlign.End
            )

            // The sign-up row is shown only for anonymous or signed-out users. It provides the
            // rounded top corners of the account group, which is why the name row below squares
            // its top when this row is present.
            if (isCurrentUserAnonymous(user)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 1.dp)
                        .clickable { showBottomSheet = true }
                        .clip(
                            RoundedCornerShape(
                                topStart = 10.dp,
                                topEnd = 10.dp,
                                bottomEnd = 0.dp,
                                bottomStart = 0.dp
                            )
                        )
                        .background(
                            color = colorResource(
                                id = when (isSystemInDarkTheme()) {
                                    true -> R.color.list_item_color_dark
                                    false -> R.color.list_item_color_light
                                }
                            )
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.round_info_outline_24),
                            contentDescription = "Quit icon",
                            modifier = Modifier
                                .size(20.dp)
                                .padding(end = 4.dp),
                            tint = colorResource(id = R.color.app_red_color)
                        )
                        Text(
                            text = stringResource(id = R.string.signup_str),
                            modifier = Modifier
                                .padding(start = 5.dp, top = 10.dp, end = 8.dp, bottom = 10.dp)
                                .weight(4f),
                            color = colorResource(
                                id = when (isSystemInDarkTheme()) {
                                    true -> R.color.gray_color_dark
                                    false -> R.color.gray_color_light
                                }
                            ),
                            fontSize = 13.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                            textAlign = TextAlign.Start,
                            minLines = 2,
                            style = TextStyle(lineHeight = 15.sp)
                        )
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // dataMigrating swaps the chevron for a progress indicator. The row
                            // stays clickable while migration runs.
                            if (dataMigrating) {
                                DotsProgressIndicator(
                                    color = colorResource(id = R.color.main_blue_color),
                                    dotSize = 4f,
                                    travelDistance = 20f
                                )
                            } else {
                                Icon(
                                    painter = painterResource(id = R.drawable.round_chevron_right_24),
                                    contentDescription = "Right arrow icon",
                                    modifier = Modifier
                                        .size(24.dp)
                                        .padding(end = 4.dp),
                                    tint = colorResource(
                                        id = when (isSystemInDarkTheme()) {
                                            true -> R.color.gray_color_dark
                                            false -> R.color.gray_color_light
                                        }
                                    )
                                )
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        context.startActivity(Intent(context, UserNameActivity::class.java))
                    }
                    .clip(
                        RoundedCornerShape(
                            topStart = if (isCurrentUserAnonymous(user)) 0.dp else 10.dp,
                            topEnd = if (isCurrentUserAnonymous(user)) 0.dp else 10.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_person_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                    Column(modifier = Modifier.padding(vertical = 2.dp)) {
                        Text(
                            text = stringResource(id = R.string.name_str),
                            modifier = Modifier.padding(start = 5.dp, top = 5.dp, end = 8.dp),
                            color = colorResource(
                                id = when (isSystemInDarkTheme()) {
                                    true -> R.color.white
                                    false -> R.color.black
                                }
                            ),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                            textAlign = TextAlign.End,
                            style = TextStyle(lineHeight = 18.sp)
                        )
                        Text(
                            text = UserManager.user?.userName ?: "Anonymous",
                            modifier = Modifier.padding(start = 5.dp, end = 8.dp, bottom = 5.dp),
                            color = colorResource(
                                id = when (isSystemInDarkTheme()) {
                                    true -> R.color.gray_color_dark
                                    false -> R.color.gray_color_light
                                }
                            ),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                            textAlign = TextAlign.End,
                            style = TextStyle(lineHeight = 18.sp)
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.round_chevron_right_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                }
            }

            // The email row has no click handler even though it shows a chevron.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 1.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = 10.dp,
                            bottomStart = 10.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_email_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                    Column(modifier = Modifier.padding(vertical = 2.dp)) {
                        Text(
                            text = stringResource(id = R.string.email_str),
                            modifier = Modifier.padding(start = 5.dp, top = 5.dp, end = 8.dp),
                            color = colorResource(
                                id = when (isSystemInDarkTheme()) {
                                    true -> R.color.white
                                    false -> R.color.black
                                }
                            ),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                            textAlign = TextAlign.End,
                            style = TextStyle(lineHeight = 18.sp)
                        )
                        Text(
                            text = UserManager.user?.userEmail ?: "Anonymous",
                            modifier = Modifier.padding(start = 5.dp, end = 8.dp, bottom = 5.dp),
                            color = colorResource(
                                id = when (isSystemInDarkTheme()) {
                                    true -> R.color.gray_color_dark
                                    false -> R.color.gray_color_light
                                }
                            ),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                            textAlign = TextAlign.End,
                            style = TextStyle(lineHeight = 18.sp)
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.round_chevron_right_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                }
            }

            Text(
                text = stringResource(id = R.string.general_str),
                modifier = Modifier.padding(start = 5.dp, top = 15.dp, end = 8.dp),
                color = colorResource(
                    id = when (isSystemInDarkTheme()) {
                        true -> R.color.gray_color_dark
                        false -> R.color.gray_color_light
                    }
                ),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                textAlign = TextAlign.End
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 1.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 10.dp,
                            topEnd = 10.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 2.dp, end = 5.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_notifications_none_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                    Text(
                        text = stringResource(id = R.string.notifications_str),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.white
                                false -> R.color.black
                            }
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Switch(
                        checked = userNotificationPreference,
                        onCheckedChange = {
                            userNotificationPreference = it
                            prefs.setUserNotificationPrefs(userNotificationPreference)
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colorResource(id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }),
                            checkedTrackColor = colorResource(id = R.color.app_green_color),
                            uncheckedTrackColor = colorResource(id = when (isSystemInDarkTheme()) {
                                true -> R.color.primary_bg_color_dark
                                false -> R.color.primary_bg_color_light
                            }),
                            uncheckedThumbColor = colorResource(id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            })
                        )
                    )
                }
            }

            // The middle row of the General group has square corners on all sides. Only the first
            // and last rows of a group round their outer edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { context.openUrl(playStoreUrl) }
                    .padding(top = 1.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.Star, contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                    Text(
                        text = stringResource(id = R.string.rate_us),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.white
                                false -> R.color.black
                            }
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.round_chevron_right_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        context.startActivity(Intent(context, MoreAppsActivity::class.java))
                    }
                    .padding(top = 1.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = 10.dp,
                            bottomStart = 10.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_apps_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                    Text(
                        text = stringResource(id = R.string.more_apps_str),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.white
                                false -> R.color.black
                            }
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.round_chevron_right_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                }
            }

            Text(
                text = stringResource(R.string.legal_str),
                modifier = Modifier.padding(start = 5.dp, top = 15.dp, end = 8.dp),
                color = colorResource(
                    id = when (isSystemInDarkTheme()) {
                        true -> R.color.gray_color_dark
                        false -> R.color.gray_color_light
                    }
                ),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                textAlign = TextAlign.End
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The link is opened through the openUrl extension. Whatever happens when
                        // no app can handle it is decided there.
                        context.openUrl("https://app-site.example/materialEngineering/privacy-policy")
                    }
                    .clip(
                        RoundedCornerShape(
                            topStart = 10.dp,
                            topEnd = 10.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_privacy_tip_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                    Text(
                        text = stringResource(id = R.string.privacy_policy_str),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.white
                                false -> R.color.black
                            }
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.round_chevron_right_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        context.openUrl("https://app-site.example/materialEngineering/support")
                    }
                    .padding(top = 1.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = 10.dp,
                            bottomStart = 10.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_library_books_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                    Text(
                        text = stringResource(id = R.string.support_str),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.white
                                false -> R.color.black
                            }
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.round_chevron_right_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.gray_color_dark
                                false -> R.color.gray_color_light
                            }
                        )
                    )
                }
            }

            Text(
                text = stringResource(R.string.reset_and_delete_str),
                modifier = Modifier.padding(start = 5.dp, top = 15.dp, end = 8.dp),
                color = colorResource(
                    id = when (isSystemInDarkTheme()) {
                        true -> R.color.gray_color_dark
                        false -> R.color.gray_color_light
                    }
                ),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                textAlign = TextAlign.End
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { shouldResetAttempts.value = true }
                    .clip(
                        RoundedCornerShape(
                            topStart = 10.dp,
                            topEnd = 10.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.round_restart_alt_24),
                        contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(id = R.color.app_red_color)
                    )
                    Text(
                        text = stringResource(R.string.reset_attempts_str),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(id = R.color.app_red_color),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Both the reset and delete rows key their spinner on attemptsLoading. The
                    // delete row therefore also shows progress while attempts are being fetched.
                    if (attemptsLoading) {
                        DotsProgressIndicator(
                            color = colorResource(id = R.color.app_red_color),
                            dotSize = 4f,
                            travelDistance = 20f
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.round_chevron_right_24),
                            contentDescription = "Quit icon",
                            modifier = Modifier
                                .size(24.dp)
                                .padding(end = 4.dp),
                            tint = colorResource(id = R.color.app_red_color)
                        )
                    }
                }
            }

            // Tapping only raises the confirmation dialog. What each of its buttons then does is
            // defined in the shouldDeleteAccount block above.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { shouldDeleteAccount.value = true }
                    .padding(top = 1.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = 10.dp,
                            bottomStart = 10.dp
                        )
                    )
                    .background(
                        color = colorResource(
                            id = when (isSystemInDarkTheme()) {
                                true -> R.color.list_item_color_dark
                                false -> R.color.list_item_color_light
                            }
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.Delete, contentDescription = "Quit icon",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 4.dp),
                        tint = colorResource(id = R.color.app_red_color)
                    )
                    Text(
                        text = stringResource(R.string.delete_account_str),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(id = R.color.app_red_color),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    if (attemptsLoading) {
                        DotsProgressIndicator(
                            color = colorResource(id = R.color.app_red_color),
                            dotSize = 4f,
                            travelDistance = 20f
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.round_chevron_right_24),
                            contentDescription = "Quit icon",
                            modifier = Modifier
                                .size(24.dp)
                                .padding(end = 4.dp),
                            tint = colorResource(id = R.color.app_red_color)
                        )
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewProfileLayout() {
    // The default viewModel() argument means the preview creates a real ProfileViewModel. It also
    // reads Firebase.auth and Prefs, so it needs those to work in the preview environment.
    ProfileScreen()
}
