/*
 * Performs a single background pass that processes new screenshots and refreshes the expired
 * notification, then re-arms the periodic watch and cleanup workers. It is enqueued as unique
 * one-time work.
 */
package com.renlavel.core

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/** One-time catch-up scan for new screenshots that then re-arms the periodic workers. */
class ScreenshotCatchUpWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // A SecurityException ends the run with success but skips the re-arming below, so this
        // pass schedules no periodic workers.
        try {
            processNewScreenshots(applicationContext)
            ScreenshotCleaner.notifyIfNeeded(applicationContext)
        } catch (e: SecurityException) {
            return Result.success()
        }

        // Re-arm both periodic monitors.
        ScreenshotWatchWorker.schedule(applicationContext)
        CleanupWorker.schedule(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "screenshot-catch-up"

        fun enqueue(context: Context) {
            // KEEP means a catch-up that is already pending or running is not replaced by a new
            // request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<ScreenshotCatchUpWorker>().build(),
            )
        }
    }
}
