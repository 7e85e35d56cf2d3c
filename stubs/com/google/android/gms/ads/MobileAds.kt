// Stand-in for the Google Mobile Ads SDK (AdMob) in this project (not Google's code): a plain ad
// service with only what the app calls. No networking: ads "load" at once (answered on the main
// thread) unless the device has no connected network, and they show nothing but a placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        AdThread.post { listener.onInitializationComplete(InitializationStatus()) }
    }

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(testDeviceIds: List<String>?): Builder = apply { this.testDeviceIds = testDeviceIds.orEmpty() }
        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** Base of the load callbacks: exactly one of the two is called, on the main thread. */
abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

open class AdError(val code: Int, val message: String, val domain: String, val cause: AdError? = null) {
    override fun toString(): String = "AdError(code=$code, message=$message, domain=$domain, cause=$cause)"
}

class LoadAdError(code: Int, message: String, domain: String, cause: AdError?, val responseInfo: ResponseInfo?) :
    AdError(code, message, domain, cause) {
    override fun toString(): String = "LoadAdError(code=$code, message=$message, domain=$domain, cause=$cause, responseInfo=$responseInfo)"
}

class ResponseInfo internal constructor(val responseId: String?) {
    override fun toString(): String = "ResponseInfo(responseId=$responseId)"
}

/** Full-screen ad events; override the ones wanted. */
abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

/** Shared by the stand-in's ad classes: main-thread delivery and the load rule. */
internal object AdThread {
    const val DOMAIN = "com.google.android.gms.ads"
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Answers [callback] on the main thread: [ad] if the device is online, else a network error. */
    fun <AdT> load(context: Context, callback: AdLoadCallback<AdT>, ad: () -> AdT) {
        val online = try {
            @Suppress("DEPRECATION")
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected ?: false
        } catch (e: SecurityException) {
            true
        }
        post {
            if (online) callback.onAdLoaded(ad())
            else callback.onAdFailedToLoad(LoadAdError(2, "Network Error", DOMAIN, null, ResponseInfo(null)))
        }
    }

    /** Plays a full-screen ad once: showed, impression, [reward], dismissed; a second show fails. */
    fun show(callback: () -> FullScreenContentCallback?, alreadyShown: Boolean, reward: () -> Unit = {}) = post {
        val events = callback()
        if (alreadyShown) {
            events?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown.", DOMAIN))
            return@post
        }
        events?.onAdShowedFullScreenContent()
        events?.onAdImpression()
        reward()
        events?.onAdDismissedFullScreenContent()
    }
}
