/*
 * Renders a centered card body with a title, a message, a button that shows a rewarded ad, and a
 * loading note, and credits coins once the ad grants its reward. The button is enabled only while
 * no ad is loading. Pressing it with a loaded ad shows the ad on the hosting activity. The reward
 * callback adds coins to the cached user in UserManager, then writes the new balance to that
 * user's Firestore document. The caller's dismiss and reward callbacks run only after the write
 * succeeds; a failed or thrown write takes the local addition back, dismisses, and shows a toast.
 */
package com.lorlenor.materialengineering.models

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import java.util.Date

/**
 * title and message are string resource IDs, and coins is the amount credited whatever amount the
 * ad itself reports; tag is used only for the not-ready log line.
 */
@Composable
internal fun ColumnScope.CoinsAwardCardContent(
    title: Int,
    message: Int,
    loadingAd: Boolean,
    rewardedAd: RewardedAd?,
    context: Context,
    tag: String,
    coins: Int,
    onDismiss: () -> Unit,
    onRewardedAd: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Text color follows the system dark theme, white on dark and black on light, and every
        // text in this card repeats that rule.
        Text(
            text = stringResource(title),
            modifier = Modifier.padding(bottom = 10.dp),
            color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
            fontSize = 22.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
        )

        Text(
            text = stringResource(message),
            modifier = Modifier.padding(bottom = 16.dp),
            color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
            fontSize = 15.sp,
            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
            textAlign = TextAlign.Center,
            style = TextStyle(lineHeight = 18.sp),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Equal-weight spacers on both sides share the free width, so the button stays
            // centered.
            Spacer(modifier = Modifier.weight(1f))
            Button(
                onClick = {
                    if (rewardedAd != null) {
                        // The passed context must be an Activity because RewardedAd.show takes
                        // one; any other Context throws ClassCastException here.
                        val activityContext = context as Activity
                        // This lambda runs when the ad reports that the reward was earned; the
                        // reported amount and type are only logged, never credited.
                        rewardedAd.show(activityContext) { rewardItem ->
                            val rewardAmount = rewardItem.amount
                            val rewardType = rewardItem.type
                            Log.e(
                                "AdReward",
                                "User earned the reward. Amount: $rewardAmount, Type: $rewardType"
                            )
                            // reward the user with the coins
                            if (UserManager.user != null) {
                                // Example: with a cached balance of 120 and coins of 50, the local
                                // balance becomes 170 before anything is sent.
                                val user = UserManager.user!!
                                user.coins += coins
                                UserManager.user = user

                                val firestore = FirebaseFirestore.getInstance()
                                val auth = Firebase.auth
                                val currentUser = auth.currentUser

                                // Each user's balance lives at
                                // All_Apps/Material_Engineering_Quiz/AllUsers/{uid}, keyed by the
                                // Firebase Auth uid.
                                val databaseRef =
                                    firestore.collection("All_Apps")
                                        .document("Material_Engineering_Quiz")
                                        .collection("AllUsers")

                                // The try catches only errors raised while starting the write,
                                // such as the NullPointerException from the !! when no one is
                                // signed in; a rejected write reports through the failure listener
                                // instead.
                                try {
                                    databaseRef
                                        .document(auth.currentUser?.uid!!)
                                        .update("coins", user.coins).addOnSuccessListener {
                                            // The credit is stamped only once the coins are written.
                                            auth.currentUser?.uid?.let { uid ->
                                                databaseRef.document(uid).update("lastCreditedAt", Date())
                                            }
                                            Log.e("CoinsUpdated", "Coins updated successfully")
                                            // Dismiss runs before onRewardedAd, and neither runs
                                            // until the server accepts the new balance.
                                            onDismiss()
                                            onRewardedAd()
                                        }.addOnFailureListener {
                                            Log.e("CoinsUpdated", "Coins update Failed with", it)
                                            // The server kept the old balance, so the local one
                                            // loses the reward again.
                                            user.coins -= coins
                                            // onRewardedAd is not called on this path, so the
                                            // caller sees only the dismissal.
                                            onDismiss()
                                            Toast.makeText(
                                                context,
                                                "Coins update Failed",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                } catch (e: Exception) {
                                    Log.e("UserRepository", "Error fetching user", e)
                                    // This is the same reversal as the failure listener: in the
                                    // example, the balance goes back from 170 to 120.
                                    user.coins -= coins
                                    onDismiss()
                                    Toast.makeText(
                                        context,
                                        "Error fetching user",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }else{
                                // With no cached user, nothing is credited or written and neither
                                // callback runs; only the toast appears.
                                Toast.makeText(context, "User is null", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // Without a loaded ad, the press only logs under the caller's tag and
                        // shows or credits nothing.
                        Log.d(tag, "The rewarded ad wasn't ready yet.")
                    }
                },
                modifier = Modifier
                    .padding(start = 8.dp)
                    .heightIn(min = 35.dp, max = 40.dp),
                enabled = !loadingAd,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.app_green_color),
                    disabledContainerColor = colorResource(R.color.app_green_color_disabled)
                )
            ) {
                // CoinsAwardButtonContent draws the label from the coin count and the loading
                // flag.
                CoinsAwardButtonContent(
                    coins,
                    loadingAd
                )
            }
            Spacer(modifier = Modifier.weight(1f))
        }

        // The note under the button appears only while an ad is loading, the same condition that
        // disables the button.
        if (loadingAd) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.loading_coins),
                    modifier = Modifier.padding(top = 5.dp, bottom = 0.dp),
                    color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                    fontSize = 13.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    textAlign = TextAlign.Center,
                    style = TextStyle(lineHeight = 18.sp),
                )
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
