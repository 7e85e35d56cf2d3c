// Stand-in for the Mobile Ads initialization types in this project (not Google's code); see
// ../MobileAds.kt.
package com.google.android.gms.ads.initialization

/** What MobileAds.initialize reports; the stand-in has no adapters to describe. */
class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
