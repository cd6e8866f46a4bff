package com.renlavel.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log

/**
 * Manual trash/restore requests.
 *
 * Used in two situations:
 *  1. Moving screenshots to the Trash through the system confirmation
 *     dialog.
 *  2. Restoring trashed screenshots back to the gallery.
 *
 * Finishes as soon as the confirmation dialog closes.
 */
class TrashActivity : Activity() {
  private val restoring: Boolean
    get() = intent.getBooleanExtra(EXTRA_RESTORE, false)

  /**
   * Ids handed to the system dialog. They are saved across recreation so onActivityResult marks
   * exactly these items.
   */
  private var requested: LongArray = longArrayOf()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (savedInstanceState != null) {
      // The screen was recreated while the system dialog was open;
      // keep waiting for its result instead of relaunching it.
      requested = savedInstanceState.getLongArray(KEY_REQUESTED) ?: longArrayOf()
      return
    }

    if (restoring) {
      startRestore()
      return
    }

    // Without ids, the notification is dismissed and every expired screenshot still on the device
    // is offered instead.
    val screenshots = try {
      val ids = intent.getLongArrayExtra(EXTRA_MEDIA_IDS)
      if (ids == null) {
        ScreenshotCleaner.cancelNotification(this)
        ScreenshotCleaner.expiredOnDevice(this)
      } else {
        val store = ScreenshotStore.get(this)
        ScreenshotCleaner.stillOnDevice(this, ids.toList().mapNotNull { store.get(it) })
      }
    } catch (e: SecurityException) {
      // Media access was revoked; there is nothing to trash.
      emptyList()
    }
    if (screenshots.isEmpty()) {
      finish()
      return
    }

    // Set before launching the dialog so onSaveInstanceState can persist it if the screen is
    // recreated.
    requested = screenshots.map { it.mediaId }.toLongArray()

    // true moves the items to the Trash; startRestore passes false to take them back out.
    val request = MediaStore.createTrashRequest(
      contentResolver,
      screenshots.map { Uri.parse(it.uri) },
      true
    )
    startIntentSenderForResult(request.intentSender, REQUEST_TRASH, null, 0, 0, 0)
  }

  /**
   * Requests that trashed items leave the Trash.
   * Items whose restore request cannot be created are marked gone
   * instead of staying in the trashed state.
   */
  private fun startRestore() {
    val store = ScreenshotStore.get(this)
    val ids = intent.getLongArrayExtra(EXTRA_MEDIA_IDS) ?: longArrayOf()
    val trashed = ids
      .toList()
      .mapNotNull { store.get(it) }
      .filter { it.status == Screenshot.STATUS_TRASHED }
    // Only items whose stored status is "trashed" can be restored. Ids that are unknown or in any
    // other state are dropped.
    if (trashed.isEmpty()) {
      finish()
      return
    }

    requested = trashed.map { it.mediaId }.toLongArray()
    try {
      val request = MediaStore.createTrashRequest(
        contentResolver,
        trashed.map { Uri.parse(it.uri) },
        false
      )
      startIntentSenderForResult(request.intentSender, REQUEST_TRASH, null, 0, 0, 0)
    } catch (e: Exception) {
      Log.w("Renlavel", "Could not restore from trash", e)
      for (id in requested) {
        store.setStatus(id, Screenshot.STATUS_GONE)?.let {
          ScreenshotEvents.emit(ScreenshotEvents.UPDATED, it)
        }
      }
      finish()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putLongArray(KEY_REQUESTED, requested)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled dialog leaves every status unchanged. The activity finishes either way.
    if (requestCode == REQUEST_TRASH && resultCode == RESULT_OK) {
      // restoring reads the launch intent, which survives recreation, so the branch stays correct.
      if (restoring) ScreenshotCleaner.markRestored(this, requested)
      else ScreenshotCleaner.markTrashed(this, requested)
    }
    finish()
  }

  companion object {
    const val EXTRA_MEDIA_IDS = "mediaIds"
    const val EXTRA_RESTORE = "restore"

    private const val REQUEST_TRASH = 1
    private const val KEY_REQUESTED = "requested"
  }
}
