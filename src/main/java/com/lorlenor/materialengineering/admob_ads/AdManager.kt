/*
 * Keeps at most one preloaded interstitial ad in a process-wide singleton. loadInterstitialAd asks
 * the Mobile Ads SDK for an ad in the background and stores it when the load callback fires.
 * showInterstitialAd shows the stored ad if one has arrived. The stored ad is cleared when it is
 * dismissed or fails to show, so each loaded ad appears at most once. Callers must load before
 * showing: a show with nothing loaded only logs and returns.
 */
package com.lorlenor.materialengineering.admob_ads

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds one interstitial ad: loaded ahead of time, shown once, then dropped.
 */
object AdManager {
    private const val TAG = "AdManager"
    private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    /**
     * Shared between the load callback and showInterstitialAd; null means no ad is ready.
     */
    private var interstitialAd: InterstitialAd? = null

    fun loadInterstitialAd(activity: Activity) {
        InterstitialAd.load(
            activity,
            INTERSTITIAL_AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d(TAG, "Interstitial ad was loaded.")
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, "Interstitial ad failed to load: ${adError.message}")
                    // A failed load leaves nothing to show, so the next show call only logs.
                    interstitialAd = null
                }
            })
    }

    fun showInterstitialAd(activity: Activity) {
        // Read into a local so the null check and the show use the same ad, even if a callback
        // reassigns the field in between.
        val ad = interstitialAd
        if (ad == null) {
            Log.d(TAG, "The interstitial ad wasn't ready yet.")
            return
        }
        // Set before show() so that dismissal or a show failure clears the field; another load is
        // then needed before a second ad can appear.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
            }
        }
        ad.show(activity)
    }
}
