/*
 * Runs an hourly background check that asks ScreenshotCleaner to post or clear the
 * expired-screenshot notification, scheduled once as unique periodic work.
 */
package com.renlavel.core

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class CleanupWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // A missing photo permission is logged and treated as success, so WorkManager does not
        // retry the run.
        try {
            ScreenshotCleaner.notifyIfNeeded(applicationContext)
        } catch (e: SecurityException) {
            Log.w("Renlavel", "No photo permission, skipping cleanup check", e)
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "screenshot-cleanup"

        fun schedule(context: Context) {
            // KEEP leaves an already enqueued schedule untouched, so calling this repeatedly never
            // resets the one-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<CleanupWorker>(1, TimeUnit.HOURS).build(),
            )
        }
    }
}
