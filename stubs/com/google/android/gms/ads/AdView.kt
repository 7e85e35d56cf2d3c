// Stand-in for the AdMob banner view in this project (not Google's code); see MobileAds.kt.
// An ordinary View: once loadAd() has run it draws a grey box with the word "Ad" at the ad size.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** 320 x 50 dp. */
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var adSize: AdSize? = null
    var adUnitId: String? = null
    private var loaded = false
    private val box = Paint().apply { color = Color.rgb(224, 224, 224) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 14 * resources.displayMetrics.density
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
        requestLayout()
    }

    fun getAdSize(): AdSize? = adSize

    /**
     * The adRequest argument is ignored here, whereas the real AdView uses the request when it
     * fetches an ad; this stub only marks itself loaded on AdThread.
     */
    fun loadAd(adRequest: AdRequest) {
        check(adSize != null && adUnitId != null) { "The ad size and ad unit ID must be set before loadAd is called." }
        AdThread.post {
            loaded = true
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val size = adSize ?: return setMeasuredDimension(0, 0)
        setMeasuredDimension(
            resolveSize((size.width * density).toInt(), widthMeasureSpec),
            resolveSize((size.height * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (!loaded) return
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), box)
        canvas.drawText("Ad", width / 2f, height / 2f - (label.descent() + label.ascent()) / 2, label)
    }
}
