// Stand-in for AdMob rewarded ads in this project (not Google's code); see ../MobileAds.kt.
// load() answers onAdLoaded on the main thread (onAdFailedToLoad when the device is offline);
// show() calls the full-screen callbacks (showed, impression), pays the reward, then dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdThread
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    val rewardItem: RewardItem = RewardItem.of(10, "coins")
    private var shown = false

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        AdThread.show({ fullScreenContentCallback }, shown) { listener.onUserEarnedReward(rewardItem) }
        shown = true
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) =
            AdThread.load(context, loadCallback) { RewardedAd(adUnitId) }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

interface RewardItem {
    val amount: Int
    val type: String

    companion object {
        internal fun of(amount: Int, type: String) = object : RewardItem {
            override val amount = amount
            override val type = type
            override fun toString() = "RewardItem($amount $type)"
        }
    }
}
