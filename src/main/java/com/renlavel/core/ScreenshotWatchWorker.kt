/*
 * Watches MediaStore images through a one-shot WorkManager content-URI trigger and turns each
 * batch of changes into a scan. After a successful scan, doWork enqueues the next trigger under
 * the same unique name, so watching continues from change to change. processNewScreenshots passes
 * each newly recorded screenshot to the notifier and the event stream.
 */
package com.renlavel.core

import android.content.Context
import android.provider.MediaStore
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Debounced content-URI trigger over Android's media store. */
class ScreenshotWatchWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {
  override fun doWork(): Result {
    try {
      processNewScreenshots(applicationContext)
    } catch (error: SecurityException) {
      Log.w(TAG, "No photo permission, screenshot watcher stopped", error)
      // Failure returns before the trigger is re-armed, so watching stops until schedule is called
      // again.
      return Result.failure()
    }

    // Re-arm the one-shot content trigger for the next media change.
    schedule(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
    return Result.success()
  }

  companion object {
    private const val WORK_NAME = "screenshot-watch"

    /**
     * KEEP leaves an already queued watcher in place. doWork passes APPEND_OR_REPLACE instead,
     * because its own request still holds the unique name while it runs, and KEEP would drop the
     * re-arm.
     */
    fun schedule(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
      // The work runs after changes under the images URI or its descendants, once 500 ms pass with
      // no further change but no later than 2 s.
      val constraints = Constraints.Builder()
        .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
        .setTriggerContentUpdateDelay(500, TimeUnit.MILLISECONDS)
        .setTriggerContentMaxDelay(2, TimeUnit.SECONDS)
        .build()

      val request = OneTimeWorkRequest.Builder(ScreenshotWatchWorker::class.java)
        .setConstraints(constraints)
        .build()

      WorkManager.getInstance(context).enqueueUniqueWork(
        WORK_NAME,
        policy,
        request,
      )
    }
  }
}

private const val TAG = "Renlavel"

/**
 * For each row the scan added, the screenshot is logged, its notification is shown, and DETECTED
 * is emitted, in that order.
 */
internal fun processNewScreenshots(context: Context) {
  for (screenshot in ScreenshotScanner.scan(context)) {
    Log.i(TAG, "Screenshot detected: ${screenshot.displayName} (${screenshot.uri})")
    ScreenshotNotifier.show(context, screenshot)
    ScreenshotEvents.emit(ScreenshotEvents.DETECTED, screenshot)
  }
}
