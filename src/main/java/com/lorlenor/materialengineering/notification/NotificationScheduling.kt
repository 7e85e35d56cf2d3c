/*
 * Schedules a notification worker to run every 12 hours through WorkManager and logs each state
 * change of that request. The observer stays attached until cancelNotification cancels the work.
 * The JvmName annotation names the Java-facing class for these top-level functions
 * NotificationWorkerKt.
 */
@file:JvmName("NotificationWorkerKt")

package com.lorlenor.materialengineering.notification

import android.content.Context
import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Each call enqueues a separate periodic request with a new ID, because plain enqueue is used
 * rather than unique work, and requests from earlier calls keep firing until they are cancelled.
 */
fun scheduleRepeatingNotification(context: Context) {
    Log.d("ScheduleNotification", "scheduleRepeatingNotification() called")

    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
        .setRequiresCharging(false)
        .build()

    // WorkManager runs the worker at most once in each 12-hour period, and the system picks the
    // moment within that period, not a fixed clock time.
    val notificationWork = PeriodicWorkRequestBuilder<NotificationWorker>(
        12, TimeUnit.HOURS
    )
        .setConstraints(constraints)
        .setInputData(
            workDataOf(
                "message" to "This is a test notification"
            )
        )
        .build()

    WorkManager.getInstance(context).enqueue(notificationWork)

    // The observer looks up the ID of the request just built, so it tracks only the request from
    // this call.
    val workInfoLiveData = WorkManager.getInstance(context)
        .getWorkInfoByIdLiveData(notificationWork.id)

    // observeForever has no lifecycle owner, so the observer removes itself once the work is
    // finished. With periodic work the state cycles between ENQUEUED and RUNNING and never
    // reaches SUCCEEDED; cancelling it (cancelNotification) finishes it.
    workInfoLiveData.observeForever(object : Observer<WorkInfo?> {
        override fun onChanged(value: WorkInfo?) {
            value?.let {
                // The observer is removed before the state is logged, so the final state is still
                // logged exactly once.
                if (it.state.isFinished) workInfoLiveData.removeObserver(this)
                when (it.state) {
                    WorkInfo.State.ENQUEUED -> Log.d("ScheduleNotification", "Work request enqueued")
                    WorkInfo.State.RUNNING -> Log.d("ScheduleNotification", "Work request running")
                    WorkInfo.State.SUCCEEDED -> Log.d("ScheduleNotification", "Work request succeeded")
                    WorkInfo.State.FAILED -> Log.e("ScheduleNotification", "Work request failed")
                    WorkInfo.State.CANCELLED -> Log.w(
                        "ScheduleNotification",
                        "Work request cancelled"
                    )

                    WorkInfo.State.BLOCKED -> Log.w("ScheduleNotification", "Work request blocked")
                }
            }
        }
    })
}

fun cancelNotification(context: Context) {
    // This cancels every request in the app's WorkManager, not only the periodic one scheduled
    // above.
    WorkManager.getInstance(context).cancelAllWork()
}
