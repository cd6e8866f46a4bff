/*
 * Hooks into Application creation through a lifecycle listener so that the screenshot catch-up
 * worker is enqueued whenever the app process starts.
 */
package com.renlavel.core

import android.app.Application
import android.content.Context

import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/**
 * Enqueues the screenshot catch-up worker once the Application exists.
 */
class RenlavelCorePackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(
      object : ApplicationLifecycleListener {
        override fun onCreate(application: Application) {
          // This runs on each process start, so the worker is enqueued again on every launch.
          ScreenshotCatchUpWorker.enqueue(application)
        }
      }
    )
}
