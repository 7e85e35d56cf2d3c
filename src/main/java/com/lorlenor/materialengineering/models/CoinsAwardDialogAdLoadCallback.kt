/*
 * Handles the result of a rewarded ad load by writing it into shared state: the ad goes into a Ref
 * cell that its creator also holds, and the loading flag is cleared in both cases. A failure also
 * empties the cell, calls onDismiss and shows a toast.
 */
package com.lorlenor.materialengineering.models

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlin.jvm.internal.Ref

internal class CoinsAwardDialogAdLoadCallback(
    private val tag: String,
    private val rewardedAdRef: Ref.ObjectRef<RewardedAd?>,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val loadingAdState: MutableState<Boolean>
) : RewardedAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d(tag, adError.toString())
        rewardedAdRef.element = null
        loadingAdState.value = false
        onDismiss()
        Toast.makeText(
            context,
            "Rewarded ad failed to load.",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        Log.d(tag, "Rewarded Ad was loaded.")
        rewardedAdRef.element = rewardedAd
        loadingAdState.value = false
        // Attached only after the cell is set, and handed the Ref cell itself rather than the
        // loaded ad, so it shares that cell with this callback's creator.
        rewardedAdRef.element?.fullScreenContentCallback = CoinsAwardFullScreenCallback(
            tag = tag,
            rewardedAd = rewardedAdRef
        )
    }
}
