/*
 * Renders the profile and settings screen and runs the Google sign-up that turns an anonymous
 * Firebase user into a signed-in one. ProfileScreen keeps a set of remembered flags: its rows and
 * buttons set them, and on the next recomposition the root column composes the matching coin
 * dialogs, confirmation dialog or bottom sheet, whose callbacks clear the flag again and may call
 * ProfileViewModel. Inside the sheet, GoogleSignInButton asks Credential Manager for a Google ID
 * token through linkGoogleAccount, which links it to the current anonymous user and creates or
 * updates that uid's Firestore document. When linking fails, the button's fallback signs in with
 * the same credential, asks the view model to migrate the anonymous uid's data and records the new
 * uid. Success reaches the sheet only through onValueChanged, which flips it to its success view.
 * The account rows read UserManager and Firebase.auth afresh on each recomposition.
 */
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
import androidx.compose.ui.res.dimensionResource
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
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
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
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.lorlenor.materialengineering.models.User
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.security.MessageDigest
import java.util.Date
import java.util.UUID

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
    // The composition's Context. Building Prefs, checking the notification permission, every
    // activity start and every openUrl call on this screen go through it.
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Prefs is built again on every recomposition, not remembered. The screen keeps no copy of the
    // notification setting apart from userNotificationPreference, so each read and write goes
    // through Prefs itself.
    val prefs = Prefs(context)
    // Each confirmation dialog is driven by one of these two flags. The matching row sets it to
    // true, and every button and the dismiss callback of that dialog set it back to false, so the
    // dialog leaves composition on the next frame whatever is clicked.
    val shouldResetAttempts = remember { mutableStateOf(false) }
    val shouldDeleteAccount = remember { mutableStateOf(false) }
    // Computed once, when the screen enters composition. Below API 33 (TIRAMISU)
    // POST_NOTIFICATIONS is not a runtime permission, so the short-circuit yields true without a
    // check. On 33 and up it reflects the current grant. After that it is written only in the
    // permission callback, so a grant changed in system settings while the screen stays composed
    // is not picked up here.
    var hasNotificationPermission by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // The switch shows the saved preference, not hasNotificationPermission. Toggling it writes
    // the preference; turning it on without the permission also asks for it.
    var userNotificationPreference by remember {
        // Seeded once from Prefs when the screen enters composition. A later change to the stored
        // value made outside this screen reaches the switch only after the screen is composed
        // afresh.
        mutableStateOf(prefs.userNotificationPrefs)
    }

    // Store page for this app, built from the runtime package name so it follows whatever
    // applicationId the build uses. Only the Rate us row opens it, through openUrl.
    val playStoreUrl = "https://play.google.com/store/apps/details?id=${context.packageName}"

    val showDialog = remember { mutableStateOf(false) }
    val userName = remember { mutableStateOf(UserManager.user?.userName ?: "") }

    // Observe UI state from ViewModel and local state
    val coroutineScope = rememberCoroutineScope()
    val questionsUsed by model.attempts.collectAsState()
    // collectAsState turns the view model's flow into Compose state. Whenever this flag changes,
    // the reset and delete rows recompose and swap their chevron for DotsProgressIndicator or
    // back.
    val attemptsLoading by model.isAttemptsLoading.collectAsState()
    val attemptsLoadingDone by model.isAttemptsLoadingDone.collectAsState()

    val showInfoDialog = remember { mutableStateOf(false) }

    // Coin rewards system state
    var showCoinsDialog by remember { mutableStateOf(false) }
    // The coin flow is two dialogs in sequence. CoinsAwardDialog's onRewardedAd copies the amount
    // and sets this flag, and CoinsAwardedDialog clears it again on dismiss or claim.
    var showCoinsAwarded by remember { mutableStateOf(false) }
    // Holds the amount CoinsAwardedDialog shows. It starts at 0, takes the drawn amount when the
    // reward arrives, and the claim button puts it back to 0.
    var coinsToAward by remember { mutableIntStateOf(0) }
    // These two hold string resource ids, not text. The initial 0 is Android's null resource id,
    // but the Get coins button sets real ids before it sets showCoinsDialog, so CoinsAwardDialog
    // never receives 0.
    var coinsDialogTitle by remember { mutableIntStateOf(0) }
    var coinsDialogMessage by remember { mutableIntStateOf(0) }

    // Authentication state
    val user = Firebase.auth.currentUser
    // UserManager.user is no Compose state: reading the lifecycle state recomposes this screen when
    // it comes to the front again (e.g. back from UserNameActivity), so its rows read it afresh.
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value

    // True when there is no signed-in account or the account is anonymous
    fun isCurrentUserAnonymous(user: FirebaseUser?): Boolean {
        // Example: with no one signed in (null) or after a guest sign-in, this returns true and
        // the sign-up row shows. With a user signed in through Google, isAnonymous is false and
        // the row is hidden.
        return user == null || user.isAnonymous
    }

    // True while the view model reports a data migration. The sign-up row shows animated dots in
    // place of its chevron until it turns false again.
    val dataMigrating by model.isDataMigrating.collectAsState()

    // showBottomSheet decides whether ModalBottomSheet is composed at all. signupComplete picks
    // which of its two contents it shows. Because it is remembered here and never reset, it stays
    // true after the sheet closes, so reopening the sheet in the same composition shows the
    // success view again.
    var showBottomSheet by remember { mutableStateOf(false) }
    var signupComplete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // One sheet state is shared by the sheet and its Done button, so the hide() started by the
    // button animates the same sheet that the flag later removes.
    val bottomSheetState = rememberModalBottomSheetState()

    // Handle notification permission result
    val requestPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            hasNotificationPermission = isGranted
            // A permission result overwrites the user's stored notification preference with the
            // grant outcome, and the switch follows it: a denial turns both off.
            prefs.userNotificationPrefs = isGranted
            userNotificationPreference = isGranted
        }

    /**
     * Root container holding the dialogs, the bottom sheet and the settings content.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                colorResource(
                    id = when (isSystemInDarkTheme()) {
                        // isSystemInDarkTheme is read again on every recomposition. Each color on
                        // this screen is picked the same way, as a pair of dark and light
                        // resources chosen by the current system setting.
                        true -> R.color.primary_bg_color_dark
                        false -> R.color.primary_bg_color_light
                    }
                )
            )
    ) {
        // The title and message handed to the dialog are the resource ids set by the Get coins
        // button in the same click that turned this flag on.
        if (showCoinsDialog) {
            // The amount is drawn once each time the dialog opens and kept across recompositions.
            val coins = remember { getRandomCoinsInteger() }
            // coinsToAward is set to the credited amount when the reward is granted, so
            // CoinsAwardedDialog shows the same amount as this dialog.
            CoinsAwardDialog(
                title = coinsDialogTitle,
                message = coinsDialogMessage,
                coins = coins,
                onDismiss = { showCoinsDialog = false },
                onRewardedAd = { coinsToAward = coins; showCoinsAwarded = true }
            )
        }

        // Both closing paths clear the flag, but only the claim button also zeroes the amount.
        // After a plain dismiss the old value stays in coinsToAward until the next reward
        // overwrites it. It is not shown meanwhile, because this dialog is gone.
        if (showCoinsAwarded) {
            CoinsAwardedDialog(
                coins = coinsToAward,
                onDismiss = { showCoinsAwarded = false },
                onClaimCoinsClick = {
                    showCoinsAwarded = false
                    coinsToAward = 0
                }
            )
        }

        // Arguments by position: the blue positive button is labelled Cancel and only closes the
        // dialog; the red negative button is labelled Reset and marks the attempts inactive and
        // deletes the user's stats.
        if (shouldResetAttempts.value) {
            // Only the red negative button reaches the view model. It clears the flag first and
            // then calls fetchAttempts and fetchUserStats in that order. Cancel and dismiss only
            // close the dialog.
            CustomAppDialog(
                title = stringResource(id = R.string.confirm_action_str),
                message = stringResource(id = R.string.reset_attempts_description),
                positiveButtonText = stringResource(id = R.string.cancel_str),
                negativeButtonText = stringResource(id = R.string.reset_str),
                onDismiss = {
                    shouldResetAttempts.value = false
                },
                onPositiveClick = {
                    Log.d("CustomDialog", "Positive button clicked")
                    shouldResetAttempts.value = false
                },
                onNegativeClick = {
                    Log.d("CustomDialog", "Negative button clicked")
                    shouldResetAttempts.value = false
                    model.fetchAttempts()
                    model.fetchUserStats()
                }
            )
        }

        if (showBottomSheet) {
            // A swipe down or a tap outside the sheet ends in onDismissRequest, which clears the
            // flag directly. The Done button inside instead waits for hide() to finish before
            // clearing it.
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
                        // Sign-up view: a title, an intro text and the Google button. The sheet
                        // stays on this view until GoogleSignInButton reports a result.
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

                            // Every onValueChanged call in this file passes true, and it comes
                            // only after a link, a sign-in or a user-document write has succeeded.
                            // The Boolean is stored as signupComplete, which switches the sheet to
                            // its success view and removes this button from composition.
                            GoogleSignInButton{
                                signupComplete = it
                            }
                        }
                    } else {
                        // Success view, shown once signupComplete is true: a green check icon, a
                        // title, a text and a Done button that animates the sheet away.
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
                            // hide() suspends while the sheet slides out. invokeOnCompletion runs
                            // once the launched job ends, whether the animation finished or was
                            // cancelled part way.
                            ElevatedButton(
                                onClick = {
                                    scope
                                        .launch { hideBottomSheet(bottomSheetState) }
                                        .invokeOnCompletion {
                                            // The flag is cleared only if the sheet really reached
                                            // the hidden state. If hide() was interrupted and the
                                            // sheet is still visible, it stays composed instead of
                                            // vanishing in the middle of a gesture.
                                            if (!bottomSheetState.isVisible) {
                                                showBottomSheet = false
                                            }
                                        }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = colorResource(
                                        id = when (isSystemInDarkTheme()) {
                                            // The colors are inverted against the sheet: a black
                                            // container in the dark theme and a white one in the
                                            // light theme, each with the opposite text color. This
                                            // is the same pairing GoogleSignInButton uses.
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

        // Like the reset dialog: Cancel (positive) only closes it, and the red Delete (negative)
        // marks the attempts inactive and deletes the stats. No auth account is deleted from this
        // screen.
        if (shouldDeleteAccount.value) {
            // This dialog uses the same title, the same Cancel label and the same view model calls
            // as the reset dialog. The two confirmations differ only in their message and in the
            // red button's label.
            CustomAppDialog(
                title = stringResource(id = R.string.confirm_action_str),
                message = stringResource(id = R.string.delete_account_description),
                positiveButtonText = stringResource(id = R.string.cancel_str),
                negativeButtonText = stringResource(id = R.string.delete_str),
                onDismiss = {
                    shouldDeleteAccount.value = false
                },
                onPositiveClick = {
                    Log.d("CustomDialog", "Positive button clicked")
                    shouldDeleteAccount.value = false
                },
                onNegativeClick = {
                    Log.d("CustomDialog", "Negative button clicked")
                    shouldDeleteAccount.value = false
                    model.fetchAttempts()
                    model.fetchUserStats()
                }
            )
        }

        // The header column and the scrolling column below are stacked in the root Column, so the
        // title sits above the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The two weight(1f) spacers split the leftover width equally, which centers the
            // title. For example, with 300 dp of width and an 80 dp title, each spacer gets 110
            // dp.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center
            ) {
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

        // verticalScroll comes before padding, so the 16 dp padding belongs to the scrolled
        // content and moves with it. The header column above stays fixed while this list scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Section captions use a 5 dp start inset, the same start padding as the inner row of
            // each group row, so captions and row icons line up.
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

            // This group has only one row, so all four corners are rounded. The row itself has no
            // click handler; only the Get coins button responds.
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

                // The weighted spacer takes all the free width, pushing the Get coins button to
                // the row's end whatever the length of the label.
                Spacer(modifier = Modifier.weight(1f))

                // The three writes happen in one click handler, so by the next recomposition the
                // dialog finds both ids already set. The label size reads a dimension resource's
                // number and reuses it as sp, so for example 14 dp becomes 14 sp, and the text
                // scales with the user's font setting.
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
                                // Both branches name the same color, so this button is blue in
                                // either theme.
                                true -> R.color.main_blue_color
                                false -> R.color.main_blue_color
                            }
                        )
                    ),
                    content = {
                        Text(
                            stringResource(R.string.get_coins),
                            color = colorResource(R.color.white),
                            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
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

            // user comes from Firebase.auth once per recomposition and is not observed. A sign-in
            // or a link shows up here only when something else triggers a recomposition, such as
            // the lifecycle read above. Only anonymous or signed-out users get this row.
            if (isCurrentUserAnonymous(user)) {
                // As the first row of the account group it rounds only its top corners. It leaves
                // a 1 dp gap below, where the screen background separates it from the name row. A
                // tap opens the sign-up bottom sheet.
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
                        // minLines = 2 reserves two lines of 15 sp line height, about 30 sp, plus
                        // 10 dp padding above and below, so the row keeps that height even when
                        // the prompt fits on one line.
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
                        // weight(1f) against the text's weight(4f) gives this slot one fifth of
                        // the width left after the icon. For example, 250 dp leaves 50 dp here for
                        // the indicator or the chevron.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // While the view model reports a migration, animated dots replace the
                            // chevron. The row stays clickable meanwhile, so the sheet can still
                            // be opened.
                            if (dataMigrating) {
                                DotsProgressIndicator(
                                    color = colorResource(id = R.color.main_blue_color),
                                    dotRadius = 4f,
                                    orbitRadius = 20f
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

            // The corners depend on whether the sign-up row is above it. For anonymous users that
            // row already rounds the group's top, so this one keeps square top corners. For
            // signed-in users this is the first row and rounds its own top. Its bottom corners
            // stay square either way, because the email row follows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Starts UserNameActivity with a plain explicit Intent. Nothing is passed
                        // to it and no result is read back; the name text below picks up
                        // UserManager's value when this screen recomposes on return.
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
                        // The fallback text appears only when UserManager has no user or the
                        // user's name is null. An empty name is shown as an empty line, not as the
                        // fallback.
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

            // Last row of the account group: 1 dp gap above, square top corners and rounded bottom
            // corners. It carries no clickable modifier, unlike the name row above.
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
                        // Same null-only fallback as the name. Both sign-up paths in
                        // linkGoogleAccount write the Google email into UserManager, and this text
                        // shows it on the screen's next recomposition.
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

            // First row of the general group, so only its top corners are rounded. The row itself
            // takes no clicks; only the switch inside responds.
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
                    // Turning the switch off writes false to Prefs and launches nothing, so a
                    // permission that was granted stays granted in the system. Turning it on while
                    // the permission is already held writes true and asks for nothing.
                    Switch(
                        checked = userNotificationPreference,
                        onCheckedChange = {
                            userNotificationPreference = it
                            prefs.userNotificationPrefs = userNotificationPreference
                            // Turning it on without the system permission (API 33+) asks for it.
                            if (it && !hasNotificationPermission) requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colorResource(id = when (isSystemInDarkTheme()) {
                                // When checked, a thumb in the list color sits on the green track.
                                // When unchecked, a gray thumb sits on a track in the page
                                // background color, so the off track blends into the screen around
                                // the row.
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

            // A middle row of the general group, with zero radius on all corners. clickable comes
            // before the 1 dp top padding, so the thin gap above the row also takes taps that open
            // the store page.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { openUrl(context, playStoreUrl) }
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

            // Change theme: a middle row of the General group, square corners like Rate us.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { context.startActivity(Intent(context, ChangeThemeActivity::class.java)) }
                    .padding(top = 1.dp)
                    .background(color = colorResource(id = if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same 12 dp vertical padding as Rate us and More apps keeps this row the same
                // height as its neighbours, so the group looks even.
                Row(
                    modifier = Modifier.padding(start = 5.dp, top = 12.dp, end = 5.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_nightlight_24),
                        contentDescription = "Theme icon",
                        modifier = Modifier.size(20.dp).padding(end = 4.dp),
                        tint = colorResource(id = if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light)
                    )
                    Text(
                        text = stringResource(id = R.string.change_theme),
                        modifier = Modifier.padding(start = 5.dp, top = 0.dp, end = 8.dp),
                        color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.End,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        painter = painterResource(id = R.drawable.round_chevron_right_24),
                        contentDescription = "Right arrow icon",
                        modifier = Modifier.size(24.dp).padding(end = 4.dp),
                        tint = colorResource(id = if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light)
                    )
                }
            }

            // Closes the general group with rounded bottom corners. MoreAppsActivity starts from
            // this screen's Context with a plain explicit Intent and no extras.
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

            // Opens the legal group, so it rounds its top corners. It has no 1 dp top padding,
            // because a caption, not another row, sits directly above it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The link is opened through openUrl. Whatever happens when no app can
                        // handle it is decided there.
                        openUrl(context, "https://app-site.example/materialEngineering/privacy-policy")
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

            // Bottom of the legal group, with rounded bottom corners. Like the privacy row, it
            // hands a fixed web page to openUrl, which decides how the page is opened.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        openUrl(context, "https://app-site.example/materialEngineering/support")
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

            // A tap only raises the confirmation flag. The reset itself runs from the dialog's red
            // button, and the dots below replace the chevron while attemptsLoading is true.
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
                    // This row and the delete row read the same attemptsLoading flag, so both show
                    // dots at the same time, whichever dialog started the view model calls.
                    if (attemptsLoading) {
                        DotsProgressIndicator(
                            color = colorResource(id = R.color.app_red_color),
                            dotRadius = 4f,
                            orbitRadius = 20f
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

            // Closes the reset-and-delete group with rounded bottom corners. A tap only opens the
            // delete confirmation; this row calls nothing else.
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
                            dotRadius = 4f,
                            orbitRadius = 20f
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

/**
 * Renders the whole screen in the IDE preview with the default model argument. Composing it runs
 * viewModel(), Firebase.auth and the Prefs read just as the running app does.
 */
@Preview(showBackground = true)
@Composable
fun PreviewProfileLayout() {
    ProfileScreen()
}

/**
 * Draws the Google sign-up button and owns its click flow. Each tap builds a credential request
 * that carries a hashed nonce and runs linkGoogleAccount on a coroutine tied to this button. The
 * trailing lambda passed there signs in with the Google credential when linking is refused. Every
 * success path ends in onValueChanged(true), and no path in this file calls it with false, so
 * failures keep the sheet on its sign-up view.
 */
@Composable
fun GoogleSignInButton(
    model: ProfileViewModel = viewModel(),
    onValueChanged: (Boolean) -> Unit
){

    // Firestore instance used by the fallback path here and handed on to linkGoogleAccount. User
    // documents live in one collection under a fixed app document, and each document id is a
    // Firebase uid.
    val fireStore = FirebaseFirestore
        .getInstance() // Get a reference to the Firestore instance

    val context = LocalContext.current
    // This scope is tied to the button's composition. When the sheet switches to its success view
    // and the button leaves composition, a pending getCredential call is cancelled. Listeners
    // already registered on Firebase tasks keep running.
    val scope = rememberCoroutineScope()
    // Drives the spinner beside the label. linkGoogleAccount sets it to true before asking for a
    // credential; credential errors and the fallback sign-in result set it back to false.
    var isSignInProgress = remember {
        mutableStateOf(false)
    }
    var isSignupComplete = remember {
        mutableStateOf(false)
    }
    var auth = Firebase.auth
    val userCollection = fireStore.collection("All_Apps")
        .document("Material_Engineering_Quiz").collection("AllUsers")

    // Runs on every tap and makes a fresh CredentialManager, nonce and request each time. The
    // nonce is a random UUID hashed with SHA-256 and written as lowercase hex: each of the 32
    // digest bytes becomes two digits through %02x, negative bytes as their unsigned value (for
    // example -1 gives ff), so the hash is 64 characters. Only the hash goes into
    // GetGoogleIdOption.
    val loginFunction: () -> Unit = {

        // The anonymous user: linkGoogleAccount links the Google account to it, and if that
        // account already belongs to another user, its data moves to that user below.
        val user = auth.currentUser

        Log.e("BTAG","Signin button was clicked")
        val credentialManager = CredentialManager.create(context)
        val ranNonce: String = UUID.randomUUID().toString()
        val bytes: ByteArray = ranNonce.toByteArray()
        val md: MessageDigest = MessageDigest.getInstance("SHA-256")
        val digest: ByteArray = md.digest(bytes)
        val hashedNonce: String = digest.fold("") { str, it -> str + "%02x".format(it) }
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true)
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .setNonce(hashedNonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        scope.launch {
          // linkGoogleAccount fetches the Google ID credential (its failures are reported there)
          // and links it to the anonymous user, keeping the uid. When the link fails because that
          // Google account already has its own user, the lambda signs in to that user instead.
          linkGoogleAccount(
              credentialManager, context, request, user, isSignInProgress, auth, userCollection,
              onValueChanged, isSignupComplete
          ) { firebaseCredential ->

              auth.signInWithCredential(firebaseCredential)
                  .addOnCompleteListener{ task ->
                      if (task.isSuccessful()) {
                          // Sign in success, update UI with the signed-in user's information
                          isSignInProgress.value = false
                          // The anonymous user's attempts and stats move to the signed-in account,
                          // and the document below is keyed by the signed-in uid.
                          model.migrateUsersData(user!!.uid, auth.currentUser!!.uid)
                          // This new user shadows the anonymous user captured at the tap. The
                          // migrateUsersData call just above still sees the anonymous uid, and
                          // everything below sees the signed-in one. Moving that call below this
                          // line would pass the same uid twice.
                          val user = auth.currentUser
                          // Holds only the userId entry. It is merged into an existing document,
                          // or becomes the whole document when the read below fails.
                          var userIdData: HashMap<String, String?> = HashMap()
                          userIdData["userId"] = user?.uid

                          // The read leads to three outcomes. The document already records this
                          // uid, the document is missing or lacks a matching userId, or the read
                          // itself fails.
                          userCollection.document(user!!.uid).get()
                              .addOnSuccessListener { userDocument ->

                                  if (userDocument.get("userId").toString() == user.uid) {
                                      // A missing document or field makes get return null, and its
                                      // toString is the text null, which never equals a uid. Those
                                      // cases fall through to the merge write below.
                                      Toast.makeText(
                                          context,
                                          "User Already Logged In!",
                                          Toast.LENGTH_SHORT
                                      ).show()

                                      // Treated as success: the sheet moves to its success view
                                      // although nothing is written for this uid.
                                      onValueChanged(true)
                                      // The labelled return leaves only this success listener. The
                                      // sign-in callback that registered it has already returned.
                                      return@addOnSuccessListener
                                  } else {
                                      // With merge, fields already in the document are kept and
                                      // only userId is added or replaced.
                                      userCollection.document(user.uid)
                                          .set(userIdData, SetOptions.merge())
                                          .addOnCompleteListener { writeTask ->

                                              if (writeTask.isSuccessful) {
                                                  // The success view appears only after this write
                                                  // completes successfully. A failed write leaves the
                                                  // sheet on the sign-up view, with the spinner
                                                  // already cleared by the sign-in success above.
                                                  isSignupComplete.value = true
                                                  onValueChanged(true)
                                              }
                                          }
                                  }
                              }
                              .addOnFailureListener { readError ->

                                  userCollection.document(user!!.uid).set(userIdData)
                                      .addOnCompleteListener { writeTask ->

                                          if (writeTask.isSuccessful) {

                                              // Reached when the read failed but the plain set
                                              // succeeded. Without merge, this set replaces any
                                              // existing document with userId alone.
                                              onValueChanged(true)
                                              Toast.makeText(
                                                  context,
                                                  "Google SignUp Success!",
                                                  Toast.LENGTH_SHORT
                                              ).show()

                                          } else {
                                              // The write completed without success.
                                              // onValueChanged is not called, so the sheet stays
                                              // on its sign-up view.
                                              Toast.makeText(
                                                  context,
                                                  "Google SignUp Failed!",
                                                  Toast.LENGTH_SHORT
                                              ).show()

                                          }
                                      }
                                      .addOnFailureListener {
                                          // readError comes from the outer read-failure listener,
                                          // so this toast shows the read's message, not that of
                                          // the failed write.
                                          Toast.makeText(
                                              context,
                                              "${readError.message}",
                                              Toast.LENGTH_SHORT
                                          ).show()

                                      }
                              }
                      } else {
                          // The fallback sign-in failed. The spinner stops and no callback reaches
                          // the sheet, so it stays on its sign-up view.
                          Log.e("BTAG","signInWithCredential:failure")
                          Toast.makeText(
                              context,
                              "Google SignUp Failed!",
                              Toast.LENGTH_SHORT
                          ).show()

                         isSignInProgress.value =false
                      }
                  }

          }
        }
    }

    // The button stays enabled while a flow is running, so a second tap starts another credential
    // request alongside the first.
    ElevatedButton(onClick = loginFunction,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isSystemInDarkTheme()) colorResource(R.color.black_all_color)
            else colorResource(R.color.white_all_color),
             contentColor = if (isSystemInDarkTheme()) colorResource(R.color.white_all_color)
             else colorResource(R.color.black_all_color),
         )
    ) {

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(R.drawable.google_icon),
                contentDescription = "Search Icon",
                modifier = Modifier
                    .size(30.dp)
                    .padding(end = 4.dp)
            )

            Text(
                text = stringResource(R.string.signup_with_google_str),
                modifier = Modifier
                    .padding(vertical = 4.dp, horizontal = 4.dp),
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                fontSize = 16.sp
            )

            // The spinner is composed only while isSignInProgress is true. It adds 31 dp (5 dp
            // padding plus a 26 dp circle) to the right of the label.
            if (isSignInProgress.value)
            {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(26.dp),
                    color =  if (isSystemInDarkTheme()) colorResource(R.color.app_yellow_color_dark)
                    else colorResource(R.color.app_yellow_color_light)
                )

            }
        }

    }
}

/**
 * Links a Google sign-in to the current anonymous account, keeping its uid, then creates or
 * refreshes that uid's user document and marks sign-up complete. If the link fails (for example
 * the Google account already belongs to another user), onLinkFailed gets the Google credential.
 */
private suspend fun linkGoogleAccount(
    credentialManager: CredentialManager,
    context: Context,
    request: GetCredentialRequest,
    anonymousUser: FirebaseUser?,
    signInProgress: MutableState<Boolean>,
    auth: FirebaseAuth,
    userCollection: CollectionReference,
    onValueChanged: (Boolean) -> Unit,
    signupCompleteInternal: MutableState<Boolean>,
    onLinkFailed: (AuthCredential) -> Unit
) {
    // Only the two credential exceptions are caught here; both clear the spinner flag and toast
    // the message. The link, Firestore and sign-in outcomes arrive later in task listeners, after
    // this function has already returned.
    try {
        // Set true here; reset when fetching the credential fails (below) or by onLinkFailed.
        signInProgress.value = true
        // Suspends while Credential Manager shows its account picker. A cancel or a missing
        // matching account throws GetCredentialException, caught below.
        val result = credentialManager.getCredential(context = context, request = request)
        val credential = result.credential

        // createFrom reads the ID token out of the credential's data bundle. Data that is not a
        // Google ID token throws GoogleIdTokenParsingException.
        val googleIdTokenCredential = GoogleIdTokenCredential
            .createFrom(credential.data)
        val googleIdToken = googleIdTokenCredential.idToken
        Log.i("TAG", "Google ID Token received")

        // This toast appears as soon as a token is parsed, before any link or sign-in has run. If
        // anonymousUser is null, the ?. call below skips linking altogether and nothing clears
        // signInProgress, so the spinner keeps running.
        Toast.makeText(context, "You are signed in", Toast.LENGTH_SHORT).show()

        // Create a GoogleAuthCredential
        val googleAuthCredential =
            GoogleAuthProvider.getCredential(googleIdToken, null)

        // Link the Google credential to the existing anonymous user
          anonymousUser?.linkWithCredential(googleAuthCredential)
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A successful link keeps the uid, so auth.currentUser is the same account
                    // that was anonymous, now with Google attached. If currentUser is null, the
                    // let block is skipped and nothing more happens.
                    Log.d("HomeScreen", "Google account linked successfully")
                    // Create user document in the users collection
                    auth.currentUser?.let { firebaseUser ->
                        userCollection.document(firebaseUser.uid).get()
                            .addOnSuccessListener { document ->
                                if (!document.exists()) {
                                    // User document does not exist, so create it
                                    val user = User(
                                        id = firebaseUser.uid,
                                        userName = firebaseUser.displayName,
                                        userEmail = firebaseUser.email,
                                        subscription = false,
                                        coins = 100,
                                        type = "",
                                        updatedAt = Date(),
                                        createdAt = Date()
                                    )
                                    // A new document starts with 100 coins, no subscription, an
                                    // empty type and both timestamps set to now. Name and email
                                    // come from firebaseUser, and the document id is its uid.
                                    userCollection.document(firebaseUser.uid).set(user)
                                        .addOnSuccessListener {
                                            Log.d(
                                                "HomeScreen",
                                                "User document created successfully"
                                            )
                                            // The flags and UserManager change only after the
                                            // write succeeds. A failed write is only logged, which
                                            // leaves the sheet on the sign-up view with
                                            // signInProgress still true.
                                            signupCompleteInternal.value = true
                                            onValueChanged(true)
                                            UserManager.user = user
                                        }
                                        .addOnFailureListener { e ->
                                            Log.e("HomeScreen", "Error creating user document", e)
                                        }
                                } else {
                                    // The document already exists. Four separate update calls each
                                    // write one field, and none of them has a completion listener,
                                    // so the flags below are set before those writes finish and
                                    // whatever their outcome.
                                    Log.d("HomeScreen", "User document already exists")
                                    userCollection.document(firebaseUser.uid)
                                        .update("userEmail", firebaseUser.email)
                                    userCollection.document(firebaseUser.uid)
                                        .update("updatedAt", Date())
                                    userCollection.document(firebaseUser.uid)
                                        .update("name", firebaseUser.displayName)
                                    userCollection.document(firebaseUser.uid)
                                        .update("type", "SignIn")
                                    // The profile's email row reads the email from UserManager.
                                    UserManager.user?.userEmail = firebaseUser.email
                                    // Sign-up is reported complete at once. signInProgress is left
                                    // true here, but the button leaves composition as soon as the
                                    // sheet switches to its success view.
                                    signupCompleteInternal.value = true
                                    onValueChanged(true)
                                }
                            }
                            .addOnFailureListener { e ->
                                Log.e("HomeScreen", "Error checking for existing user", e)
                            }
                    }

                } else {
                    // Any link failure, not only an account that is already in use, is handed to
                    // onLinkFailed, which tries a plain sign-in with the same credential.
                    Log.e("HomeScreen", "Google account linking failed", task.exception)
                    onLinkFailed(googleAuthCredential)
                }
            }
    } catch (e: GetCredentialException) {
        // Covers a cancelled picker and the case where no usable account is found. The exception's
        // message is shown to the user as it stands.
        signInProgress.value = false
        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        Log.e("GetCredentialException", e.message.toString())
    } catch (e: GoogleIdTokenParsingException) {
        // Reached when the returned credential cannot be parsed as a Google ID token. It is
        // handled the same way as a credential error.
        signInProgress.value = false
        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        Log.e("GoogleIdTokenParsingException", e.message.toString())
    }
}

/**
 * Suspends until the sheet's slide-out animation ends, and throws CancellationException if that
 * animation is interrupted. The opt-in is needed because SheetState is experimental Material 3
 * API.
 */
@OptIn(ExperimentalMaterial3Api::class)
private suspend fun hideBottomSheet(bottomSheetState: SheetState) {
    bottomSheetState.hide()
}
