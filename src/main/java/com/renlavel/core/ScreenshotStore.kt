/*
 * Keeps an SQLite table of every screenshot the app has seen, keyed by MediaStore id, with its
 * expiry, status, size and trash time. Callers get the single shared instance through get. Each
 * mutator writes some columns and then re-reads the row, so it returns the stored state, or null
 * for an unknown id. expired selects pending or scheduled rows whose expiry has passed, oldest
 * first.
 */
package com.renlavel.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** SQLite record of screenshots the watcher has seen. */
class ScreenshotStore private constructor(context: Context) :
  SQLiteOpenHelper(context, "renlavel.db", null, 3) {

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE screenshots (
        media_id INTEGER PRIMARY KEY,
        uri TEXT NOT NULL,
        display_name TEXT NOT NULL,
        taken_at INTEGER NOT NULL,
        expires_at INTEGER,
        status TEXT NOT NULL,
        size INTEGER NOT NULL DEFAULT 0,
        trashed_at INTEGER
      )
      """.trimIndent(),
    )
  }

  /**
   * Each step adds the column that came with that schema version, so a database at any older
   * version reaches version 3. onCreate already includes both columns.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE screenshots ADD COLUMN size INTEGER NOT NULL DEFAULT 0")
    }
    if (oldVersion < 3) {
      db.execSQL("ALTER TABLE screenshots ADD COLUMN trashed_at INTEGER")
    }
  }

  /** Returns true if the screenshot was not seen before. */
  fun insertIfNew(screenshot: Screenshot): Boolean {
    val values = ContentValues().apply {
      put("media_id", screenshot.mediaId)
      put("uri", screenshot.uri)
      put("display_name", screenshot.displayName)
      put("taken_at", screenshot.takenAt)
      put("expires_at", screenshot.expiresAt)
      put("status", screenshot.status)
      put("size", screenshot.size)
    }
    // media_id is the primary key, so CONFLICT_IGNORE leaves an existing row unchanged and returns
    // -1. insertIfNew then reports false.
    val row = writableDatabase.insertWithOnConflict(
      "screenshots",
      null,
      values,
      SQLiteDatabase.CONFLICT_IGNORE,
    )
    return row != -1L
  }

  /** Sets the expiry time and status of a screenshot. */
  fun setExpiry(mediaId: Long, expiresAt: Long?, status: String): Screenshot? {
    val values = ContentValues().apply {
      // A null expiresAt is stored as SQL NULL. expired never matches NULL, so the row is left out
      // of expiry.
      put("expires_at", expiresAt)
      put("status", status)
    }
    return update(mediaId, values)
  }

  /** Updates status without touching expiry. */
  fun setStatus(mediaId: Long, status: String): Screenshot? {
    val values = ContentValues().apply { put("status", status) }
    return update(mediaId, values)
  }

  /** Marks a screenshot as trashed. */
  fun markTrashed(mediaId: Long, trashedAt: Long): Screenshot? {
    val values = ContentValues().apply {
      put("status", Screenshot.STATUS_TRASHED)
      put("trashed_at", trashedAt)
    }
    return update(mediaId, values)
  }

  /** Restores a trashed screenshot to kept, clearing any timers. */
  fun markRestored(mediaId: Long): Screenshot? {
    val values = ContentValues().apply {
      // Clearing expires_at keeps a restored row out of expired.
      putNull("expires_at")
      put("status", Screenshot.STATUS_KEPT)
      putNull("trashed_at")
    }
    return update(mediaId, values)
  }

  /** Pending or scheduled records whose expiry has passed. */
  fun expired(now: Long = System.currentTimeMillis()): List<Screenshot> =
    readableDatabase.query(
      "screenshots",
      null,
      "expires_at <= ? AND status IN (?, ?)",
      arrayOf(now.toString(), Screenshot.STATUS_PENDING, Screenshot.STATUS_SCHEDULED),
      null,
      null,
      "taken_at ASC",
    ).use { cursor ->
      generateSequence { if (cursor.moveToNext()) cursor.toScreenshot() else null }.toList()
    }

  /**
   * Updating an unknown id changes no rows, and the re-read then returns null.
   */
  private fun update(mediaId: Long, values: ContentValues): Screenshot? {
    writableDatabase.update(
      "screenshots",
      values,
      "media_id = ?",
      arrayOf(mediaId.toString()),
    )
    return get(mediaId)
  }

  /** Returns the record for a media id, or null if it was never seen. */
  fun get(mediaId: Long): Screenshot? =
    readableDatabase.query(
      "screenshots",
      null,
      "media_id = ?",
      arrayOf(mediaId.toString()),
      null,
      null,
      null,
    ).use { cursor ->
      if (cursor.moveToFirst()) cursor.toScreenshot() else null
    }

  /** Every recorded screenshot, newest first. */
  fun all(): List<Screenshot> =
    readableDatabase.query(
      "screenshots",
      null,
      null,
      null,
      null,
      null,
      "taken_at DESC",
    ).use { cursor ->
      generateSequence { if (cursor.moveToNext()) cursor.toScreenshot() else null }.toList()
    }

  /**
   * expires_at and trashed_at may be NULL, so each is checked with isNull before getLong, which
   * would otherwise give 0.
   */
  private fun Cursor.toScreenshot() = Screenshot(
    mediaId = getLong(getColumnIndexOrThrow("media_id")),
    uri = getString(getColumnIndexOrThrow("uri")),
    displayName = getString(getColumnIndexOrThrow("display_name")),
    takenAt = getLong(getColumnIndexOrThrow("taken_at")),
    expiresAt = getColumnIndexOrThrow("expires_at").let { if (isNull(it)) null else getLong(it) },
    status = getString(getColumnIndexOrThrow("status")),
    size = getLong(getColumnIndexOrThrow("size")),
    trashedAt = getColumnIndexOrThrow("trashed_at")
      .let { if (isNull(it)) null else getLong(it) },
  )

  companion object {
    // Volatile together with the second null check inside synchronized ensures that concurrent
    // first calls build only one helper. The helper holds the application context rather than the
    // caller's context.
    @Volatile
    private var instance: ScreenshotStore? = null

    fun get(context: Context): ScreenshotStore =
      instance ?: synchronized(this) {
        instance ?: ScreenshotStore(context.applicationContext).also { instance = it }
      }
  }
}
