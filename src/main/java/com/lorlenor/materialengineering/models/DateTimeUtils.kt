package com.lorlenor.materialengineering.models

import android.content.Context
import android.text.format.DateUtils
import java.util.Date

object DateTimeUtils {
    // Relative "time ago" text for a date, e.g. "5 minutes ago" or "2 days ago".
    fun getRelativeTime(context: Context, date: Date): String {
        return DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
    }
}
