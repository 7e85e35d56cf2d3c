/*
 * Posts a fixed quiz reminder each time WorkManager runs this worker. doWork makes sure the
 * channel exists, builds a PendingIntent that opens MainActivity, posts the notification under a
 * constant ID and then reports success.
 */
package com.lorlenor.materialengineering.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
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
        /**
         * Every run posts with this same ID, so a new reminder replaces one that is still showing
         * instead of adding another.
         */
        const val NOTIFICATION_ID = 1
    }

    override fun doWork(): Result {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android 8 and later a notification shows only on an existing channel. Creating it
        // again before each post is harmless: an existing channel is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "scheduled_notification_channel",
                    context.getString(R.string.notifications_str),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // An activity started from a non-activity context needs NEW_TASK, and CLEAR_TASK empties
        // the existing task so a tap opens the app with MainActivity alone.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // With request code 0 and the same intent, each run gets the same PendingIntent, and the
        // mutability flag is mandatory when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // The channel ID must match the channel created above.
        val notification = NotificationCompat.Builder(context, "scheduled_notification_channel")
            .setContentTitle("Take a Quiz")
            .setContentText("You have not practiced today. Take a quiz to improve your knowledge.")
            .setSmallIcon(R.drawable.round_notifications_none_24)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(NOTIFICATION_ID, notification)
        // Success is returned whether or not posting succeeded, and the periodic request stays
        // scheduled for its next period.
        return Result.success()
    }
}
