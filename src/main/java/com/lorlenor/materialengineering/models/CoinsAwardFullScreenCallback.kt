package com.lorlenor.materialengineering.models

import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import kotlin.jvm.internal.Ref

/**
 * Clears the shared reference once the ad is dismissed or fails, so the same RewardedAd is not
 * shown twice.
 */
class CoinsAwardFullScreenCallback(private val tag: String, private val rewardedAd: Ref.ObjectRef<RewardedAd?>) : FullScreenContentCallback() {


    override fun onAdClicked() {
        // Called when a click is recorded for an ad.
        Log.d(tag, "Rewarded Ad was clicked.")
    }

    override fun onAdDismissedFullScreenContent() {
        // Called when ad is dismissed; the ad reference is cleared.
        Log.d(tag, "Rewarded Ad dismissed fullscreen content.")
        // Nulling the shared Ref lets the holder see that no ad is ready and load a new one.
        rewardedAd.element = null
    }

    override fun onAdImpression() {
        // Called when an impression is recorded for an ad.
        Log.d(tag, "Rewarded Ad recorded an impression.")
    }

    override fun onAdShowedFullScreenContent() {
        // Called when ad is shown.
        Log.d(tag, "Rewarded Ad showed fullscreen content.")
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Called when ad fails to show.
        Log.e(tag, "Rewarded Ad failed to show fullscreen content.")
        // A failed show also drops the ad, treating it as used just as a dismissal does.
        rewardedAd.element = null
    }

}
