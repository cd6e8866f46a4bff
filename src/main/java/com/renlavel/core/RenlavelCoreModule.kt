/*
 * Exposes screenshot watching, cleanup, settings and media-permission calls to JavaScript as an
 * Expo module. Screenshot events are forwarded only while JavaScript observes them: starting
 * observation sets the shared ScreenshotEvents listener, and stopping it clears that listener.
 */
package com.renlavel.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RenlavelCoreModule : Module() {
  /**
   * Read again on every access, so a lost React context throws to the calling JavaScript function
   * instead of returning null.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw IllegalArgumentException("React context is not available")

  override fun definition() = ModuleDefinition {
    Name("RenlavelCore")
    Events("onScreenshotDetected", "onScreenshotUpdated")

    OnStartObserving {
      // Each screenshot is converted to a map before being sent under the given event name.
      ScreenshotEvents.listener = { name, screenshot -> sendEvent(name, screenshot.toMap()) }
    }

    OnStopObserving {
      ScreenshotEvents.listener = null
    }

    Function("startWatching") {
      ScreenshotWatchWorker.schedule(context)
      CleanupWorker.schedule(context)
    }

    Function("canManageMedia") {
      // canManageMedia exists only from Android 12, so older devices short-circuit to false
      // without calling it.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && MediaStore.canManageMedia(context)
    }

    Function("requestManageMedia") {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        false
      } else {
        // NEW_TASK is required because this starts an activity from the application context.
        val intent = Intent(
          Settings.ACTION_REQUEST_MANAGE_MEDIA,
          Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
      }
    }

    Function("getSettings") {
      RenlavelSettings.toMap(context)
    }

    Function("updateSettings") { settings: Map<String, Any?> ->
      RenlavelSettings.update(context, settings)
      // The settings are read back after the update and returned to JavaScript.
      RenlavelSettings.toMap(context)
    }

    Function("trashNow") { ids: List<Long> ->
      val activity = appContext.currentActivity ?: context
      activity.startActivity(ScreenshotCleaner.trashIntent(context, ids.toLongArray()))
    }

    Function("restore") { ids: List<Long> ->
      val activity = appContext.currentActivity ?: context
      activity.startActivity(ScreenshotCleaner.restoreIntent(context, ids.toLongArray()))
    }

    Function("trashExpired") {
      val activity = appContext.currentActivity ?: context
      activity.startActivity(ScreenshotCleaner.trashIntent(context))
    }

    AsyncFunction("getScreenshots") {
      ScreenshotStore.get(context).all().map { it.toMap() }
    }

    AsyncFunction("setExpiry") { id: Long, expiry: Long? ->
      ScreenshotExpiry.choose(context, id, expiry)?.toMap()
    }
  }
}
