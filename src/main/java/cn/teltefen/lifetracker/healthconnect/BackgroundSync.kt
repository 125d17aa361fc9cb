/*
 * Wraps WorkManager's unique work for the sync worker. enable and disable manage one periodic job
 * by name, and runOnce queues a single immediate run under a separate name.
 */
package cn.teltefen.lifetracker.healthconnect

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schedules [HealthSyncWorker]; it handles a missing network itself, so the work has no constraints. */
object BackgroundSync {
    const val PERIODIC_WORK = "health_sync_periodic"
    private const val ONCE_WORK = "health_sync_once"
    const val INTERVAL_HOURS = 6L

    fun enable(context: Context) {
        // KEEP leaves an existing periodic job and its schedule alone, so enabling twice does not
        // restart the six-hour timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<HealthSyncWorker>(INTERVAL_HOURS, TimeUnit.HOURS).build()
        )
    }

    fun disable(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK)
    }

    fun runOnce(context: Context) {
        // KEEP drops this request while a one-off run with the same name is still enqueued or
        // running, so repeated taps do not stack runs.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(ONCE_WORK, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<HealthSyncWorker>().build())
    }
}
