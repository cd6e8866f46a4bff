/*
 * Finds screenshots added to MediaStore since the previous scan and records each new one in
 * ScreenshotStore as pending, with the default lifetime. The time of the last scan is kept in
 * SharedPreferences as epoch seconds. Each run starts a little before that time and relies on
 * insertIfNew to filter out rows it has already seen.
 */
package com.renlavel.core

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

/** Walks MediaStore for screenshots taken since the last run. */
object ScreenshotScanner {
  private const val PREFS = "renlavel"
  private const val KEY_LAST_SCAN = "lastScanSeconds"
  // Re-read the last two minutes every run; ScreenshotStore.insertIfNew
  // ignores media ids already stored, so overlapping rows are not returned twice.
  private const val OVERLAP_SECONDS = 120L

  /** Queries MediaStore for new screenshots and returns rows added to the DB. */
  fun scan(context: Context): List<Screenshot> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val nowSeconds = System.currentTimeMillis() / 1000L
    // On the first run there is no stored time, so the scan covers only the last two minutes.
    // Example: a stored value of 1000 gives sinceSeconds = 880.
    val sinceSeconds = prefs.getLong(KEY_LAST_SCAN, nowSeconds) - OVERLAP_SECONDS

    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.DISPLAY_NAME,
      MediaStore.Images.Media.DATE_ADDED,
      MediaStore.Images.Media.SIZE,
    )
    val selection = "${MediaStore.Images.Media.DATE_ADDED} >= ? AND ${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?"
    // SQLite LIKE ignores ASCII case, so any relative path that contains "Screenshots" matches.
    val args = arrayOf(sinceSeconds.toString(), "%screenshot%")

    val store = ScreenshotStore.get(context)
    val defaultLifetime = RenlavelSettings.defaultLifetimeMs(context)
    val added = mutableListOf<Screenshot>()

    context.contentResolver.query(
      collection,
      projection,
      selection,
      args,
      "${MediaStore.Images.Media.DATE_ADDED} ASC",
    )?.use { cursor ->
      val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
      val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
      val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
      val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

      while (cursor.moveToNext()) {
        val mediaId = cursor.getLong(idCol)
        // DATE_ADDED is in seconds, while Screenshot times are in milliseconds.
        val takenAt = cursor.getLong(dateCol) * 1000L
        val screenshot = Screenshot(
          mediaId = mediaId,
          uri = ContentUris.withAppendedId(collection, mediaId).toString(),
          displayName = cursor.getString(nameCol) ?: "",
          takenAt = takenAt,
          expiresAt = takenAt + defaultLifetime,
          status = Screenshot.STATUS_PENDING,
          size = cursor.getLong(sizeCol),
        )
        if (store.insertIfNew(screenshot)) {
          added.add(screenshot)
        }
      }
    }

    // Stores the time taken before the query, so images added while the query runs are read again
    // next time. This happens even when the query returns null.
    prefs.edit().putLong(KEY_LAST_SCAN, nowSeconds).apply()
    return added
  }
}
