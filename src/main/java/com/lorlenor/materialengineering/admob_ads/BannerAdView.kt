/*
 * Wraps the classic AdView in Compose: the factory builds a standard-size banner, assigns the
 * given ad unit and requests an ad, once, when the view is first created.
 */
package com.lorlenor.materialengineering.admob_ads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * A banner ad for the given ad unit, as wide as its parent.
 */
@Composable
fun BannerAdView(modifier: Modifier? = null, adUnitId: String) {
    // A null modifier falls back to full width; a supplied modifier replaces it entirely, so
    // callers set their own width.
    AndroidView(
        modifier = modifier ?: Modifier.fillMaxWidth(),
        factory = { context ->
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                this.adUnitId = adUnitId
                loadAd(AdRequest.Builder().build())
            }
        }
    )
}
