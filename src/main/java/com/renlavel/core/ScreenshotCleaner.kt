/*
 * Keeps the screenshot store in step with the device and drives the single expired-screenshot
 * notification. Expiry checks start from ScreenshotStore.expired() and drop rows whose image no
 * longer resolves, marking those gone. A notification is posted only when an expired id appears
 * that was not in the last notified set kept in shared preferences. Trash and restore calls update
 * the store and emit UPDATED events for each changed row, and the intent helpers build the
 * TrashActivity launches used by the notification and by callers.
 */
package com.renlavel.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Renlavel trash and notification helper.
 *
 * Marks screenshots as trashed or restored in the store and posts a
 * notification about expired screenshots that are still on the device.
 */
object ScreenshotCleaner {
    private const val TAG = "Renlavel"
    private const val CHANNEL_ID = "faded-screenshots"
    /**
     * One fixed id is shared by notify and cancel, so a newer notification replaces the previous
     * one.
     */
    private const val NOTIFICATION_ID = Int.MAX_VALUE
    private const val PREFS = "renlavel"
    private const val KEY_NOTIFIED_IDS = "notifiedExpiredIds"

    fun expiredOnDevice(context: Context): List<Screenshot> =
        stillOnDevice(context, ScreenshotStore.get(context).expired())

    /** Drop captures whose source row no longer resolves (deleted externally). */
    fun stillOnDevice(context: Context, screenshots: List<Screenshot>): List<Screenshot> {
        val store = ScreenshotStore.get(context)
        // Filtering has a side effect: each missing row is set to gone in the store, and an
        // UPDATED event is emitted only when the store returns the changed row.
        return screenshots.filter { screenshot ->
            val present = existsOnDevice(context, Uri.parse(screenshot.uri))
            if (!present) {
                store.setStatus(screenshot.mediaId, Screenshot.STATUS_GONE)
                    ?.let { ScreenshotEvents.emit(ScreenshotEvents.UPDATED, it) }
            }
            present
        }
    }

    fun markTrashed(context: Context, mediaIds: LongArray) {
        val store = ScreenshotStore.get(context)
        // All ids in one call share the same trashed timestamp, and ids the store does not update
        // yield no event.
        val now = System.currentTimeMillis()
        mediaIds.forEach { id ->
            store.markTrashed(id, now)?.let { ScreenshotEvents.emit(ScreenshotEvents.UPDATED, it) }
        }
    }

    fun markRestored(context: Context, mediaIds: LongArray) {
        val store = ScreenshotStore.get(context)
        mediaIds.forEach { id ->
            store.markRestored(id)?.let { ScreenshotEvents.emit(ScreenshotEvents.UPDATED, it) }
        }
    }

    fun notifyIfNeeded(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        val expired = expiredOnDevice(context)
        if (expired.isEmpty()) {
            notificationManager.cancel(NOTIFICATION_ID)
            return
        }
        // Posting happens only for a new id: with {1, 2} already notified, expired {2} returns
        // here, while expired {2, 3} posts a count of 2 and saves {2, 3}.
        val idSet = expired.map { it.mediaId.toString() }.toSet()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val notifiedIds = prefs.getStringSet(KEY_NOTIFIED_IDS, emptySet())!!
        if (notifiedIds.containsAll(idSet)) return
        if (!notificationManager.areNotificationsEnabled()) return

        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT,
            ).setName(context.getString(R.string.renlavel_channel_faded_name))
                .setDescription(context.getString(R.string.renlavel_channel_faded_description))
                .build(),
        )

        val count = expired.size
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.renlavel_notification_icon)
            .setContentTitle(
                context.resources.getQuantityString(
                    R.plurals.renlavel_faded_title,
                    count,
                    count,
                ),
            )
            .setContentText(
                context.resources.getQuantityString(R.plurals.renlavel_faded_text, count),
            )
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    trashIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()

        // The notified set is saved only after notify succeeds, so a missing permission or
        // disabled notifications leave it unchanged and the next run tries again.
        try {
            notificationManager.notify(NOTIFICATION_ID, notification)
            prefs.edit().putStringSet(KEY_NOTIFIED_IDS, idSet).apply()
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission missing", e)
        }
    }

    fun cancelNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Without ids the extra is omitted, which is how the notification opens the trash screen;
     * NEW_TASK lets a non-activity context start it.
     */
    fun trashIntent(context: Context, mediaIds: LongArray? = null): Intent =
        Intent(context, TrashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .apply {
                if (mediaIds != null) putExtra(TrashActivity.EXTRA_MEDIA_IDS, mediaIds)
            }

    fun restoreIntent(context: Context, mediaIds: LongArray): Intent =
        trashIntent(context, mediaIds)
            .putExtra(TrashActivity.EXTRA_RESTORE, true)

    /**
     * A null cursor and an empty result both count as absent, and use closes the cursor.
     */
    private fun existsOnDevice(context: Context, uri: Uri): Boolean =
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media._ID), null, null)
            ?.use { cursor -> cursor.moveToFirst() } ?: false
}
