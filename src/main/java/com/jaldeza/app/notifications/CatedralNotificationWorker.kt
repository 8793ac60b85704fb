package com.jaldeza.app.notifications

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.audio.MusicPlaybackSyncHelper
import java.util.concurrent.TimeUnit

/**
 * Periodic background worker.
 *
 * Runs approximately every 15 minutes via WorkManager PeriodicWorkRequest.
 *
 * Strategy:
 *   1. Heartbeat device registration
 *   2. Sync notifications
 *   3. Flush any pending music play queue items
 *   4. Retry while runAttemptCount is below 3 on failure
 */
class CatedralNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val WORK_NAME = "cm_direct_notif_periodic_sync"

        /**
         * Schedule a periodic 15-minute background sync, requiring a network connection,
         * with exponential backoff.
         */
        fun schedulePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is WorkManager's minimum periodic interval. Exponential backoff from 5
            // minutes spaces retries about 5, 10, then 20 minutes apart.
            val request = PeriodicWorkRequestBuilder<CatedralNotificationWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,  // KEEP: don't replace if already scheduled
                    request
                )
        }
    }

    override suspend fun doWork(): Result {
        // Outside CatedralApplication there are no managers to use, so the worker fails without
        // retrying.
        val app = applicationContext as? CatedralApplication
            ?: return Result.failure()

        // Steps 1 and 2: heartbeat registration, then notification sync.
        // A refused heartbeat or any exception in either step marks this part as failed.
        val registered = try {
            val heartbeat = app.notificationSyncManager.registerDevice("heartbeat")
            // Runs only if registerDevice did not throw; it reports a failure as false.
            app.notificationSyncManager.syncNotifications(true)
            heartbeat
        } catch (_: Exception) {
            false
        }

        // Step 3: Flush any pending music play queue items
        val musicFlushed = try {
            // A false return counts as failure, the same as a thrown error. Errors as well as
            // exceptions are caught here.
            MusicPlaybackSyncHelper.flushPendingQueue(
                app.apiService,
                app.database.musicPlayQueueDao(),
                app.sessionManager
            )
        } catch (_: Throwable) {
            false
        }

        // Both parts must succeed. A retry reruns the whole worker, so the heartbeat and sync
        // repeat even when only the music flush failed.
        return if (registered && musicFlushed) {
            Result.success()
        } else {
            // Retry up to 3 times (runAttemptCount starts at 0)
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
