/*
 * Runs NotificationSyncWorker through WorkManager, either as one named periodic job or as one
 * named immediate job, and both only while a network is connected. cancel stops both names.
 */
package ir.lanterio.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schedules, triggers and cancels the notification sync work. */
object SyncScheduler {
    private const val PERIODIC = "academy-notification-sync"
    private const val NOW = "academy-notification-sync-now"

    private val constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    fun schedule(
        context: Context,
        pollMinutes: Int,
        replace: Boolean,
    ) {
        // WorkManager does not allow a periodic interval under 15 minutes, so a pollMinutes of 5
        // becomes 15.
        val repeat = pollMinutes.coerceAtLeast(15).toLong()
        val request =
            PeriodicWorkRequest.Builder(NotificationSyncWorker::class.java, repeat, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun syncNow(context: Context) {
        val request =
            OneTimeWorkRequest.Builder(NotificationSyncWorker::class.java)
                .setConstraints(constraints)
                .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    fun cancel(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(PERIODIC)
        workManager.cancelUniqueWork(NOW)
    }
}
