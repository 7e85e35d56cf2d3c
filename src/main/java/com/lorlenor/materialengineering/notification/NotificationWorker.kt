package com.lorlenor.materialengineering.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorlenor.materialengineering.MainActivity
import com.lorlenor.materialengineering.R

class NotificationWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        const val NOTIFICATION_ID = 1
    }

    override fun doWork(): Result {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the worker's context is not an activity; CLEAR_TASK drops
            // any existing task so tapping opens a fresh MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with no update flag means every run reuses the same PendingIntent;
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // The channel ID must match a channel created elsewhere, or on Android 8 and later nothing
        // is shown.
        val notification = NotificationCompat.Builder(context, "scheduled_notification_channel")
            .setContentTitle("Take a Quiz")
            .setContentText("You have not practiced today. Take a quiz to improve your knowledge.")
            .setSmallIcon(R.drawable.round_notifications_none_24)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // A fixed ID makes each run replace the previous notification instead of stacking a new
        // one.
        notificationManager.notify(NOTIFICATION_ID, notification)
        return Result.success()
    }
}
