@file:JvmName("ScreenshotWatchWorkerKt")

package com.renlavel.core

import android.content.Context
import android.util.Log

private const val TAG = "Renlavel"

/**
 * scan returns only newly stored rows, so each screenshot is logged, notified and emitted once.
 */
internal fun processNewScreenshots(context: Context) {
  for (screenshot in ScreenshotScanner.scan(context)) {
    Log.i(TAG, "Screenshot detected: ${screenshot.displayName} (${screenshot.uri})")
    ScreenshotNotifier.show(context, screenshot)
    ScreenshotEvents.emit("onScreenshotDetected", screenshot)
  }
}
