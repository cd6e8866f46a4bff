package com.renlavel.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.util.Size
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object ScreenshotNotifier {
  private const val CHANNEL_ID = "new-screenshots"
  private const val DAY_MS = 24L * 60L * 60L * 1000L
  private const val TAG = "Renlavel"

  fun show(context: Context, screenshot: Screenshot) {
    // Nothing is posted when the askEachTime setting is off or when the user has blocked
    // notifications for the app.
    if (!RenlavelSettings.askEachTime(context)) return

    val manager = NotificationManagerCompat.from(context)
    if (!manager.areNotificationsEnabled()) {
      return
    }
    // Calling this every time does no harm, because re-creating an existing channel id only
    // refreshes its name and description.
    manager.createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName(context.getString(R.string.renlavel_channel_new_name))
        .setDescription(context.getString(R.string.renlavel_channel_new_description))
        .build(),
    )

    // Each action carries a lifetime in milliseconds: one day, seven days, or KEEP for the keep
    // action.
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.renlavel_notification_icon)
      .setContentTitle(context.getString(R.string.renlavel_keep_title))
      .setContentText(
        context.getString(
          R.string.renlavel_keep_text,
          RenlavelSettings.describeLifetime(context, RenlavelSettings.defaultLifetimeMs(context)),
        ),
      )
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(openScreenshotIntent(context, screenshot.mediaId))
      .addAction(0, context.getString(R.string.renlavel_action_day), choiceIntent(context, screenshot.mediaId, DAY_MS))
      .addAction(0, context.getString(R.string.renlavel_action_week), choiceIntent(context, screenshot.mediaId, 7L * DAY_MS))
      .addAction(0, context.getString(R.string.renlavel_action_keep), choiceIntent(context, screenshot.mediaId, ExpiryActionReceiver.KEEP))
      .also { compat ->
        loadPreview(context, Uri.parse(screenshot.uri))?.let { bitmap ->
          compat.setLargeIcon(bitmap)
          // Passing null to bigLargeIcon hides the large icon while the notification is expanded,
          // so the thumbnail then appears only as the big picture.
          compat.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?))
        }
      }

    // notify can still throw SecurityException when the runtime notification permission is
    // missing. The screenshot is then left without a notification.
    try {
      manager.notify(notificationId(screenshot.mediaId), builder.build())
    } catch (error: SecurityException) {
      Log.w(TAG, "Notification permission missing", error)
    }
  }

  fun cancel(context: Context, mediaId: Long) {
    NotificationManagerCompat.from(context).cancel(notificationId(mediaId))
  }

  /**
   * Folds the Long media id into an Int. show, cancel and openScreenshotIntent all use it, so they
   * agree on one id per screenshot. For example, 2147483650 % 2147483647 = 3.
   */
  private fun notificationId(mediaId: Long): Int =
    (mediaId % Int.MAX_VALUE).toInt()

  private fun loadPreview(context: Context, uri: Uri): Bitmap? {
    return try {
      // Any failure here gives a notification with no preview.
      context.contentResolver.loadThumbnail(uri, Size(720, 720), null)
    } catch (error: Exception) {
      Log.w(TAG, "Could not load screenshot preview", error)
      null
    }
  }

  private fun openScreenshotIntent(context: Context, mediaId: Long): PendingIntent {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("renlavel://screenshot/$mediaId"))
      .setPackage(context.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // The request code is the notification id, so each screenshot gets its own PendingIntent.
    return PendingIntent.getActivity(
      context,
      notificationId(mediaId),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun choiceIntent(context: Context, mediaId: Long, lifetimeMs: Long): PendingIntent {
    // Extras do not count when intents are matched, and every action uses request code 0. The data
    // URI therefore makes each media id and lifetime pair a distinct PendingIntent.
    val intent = Intent(context, ExpiryActionReceiver::class.java)
      .setData(Uri.parse("renlavel-action://$mediaId/$lifetimeMs"))
      .putExtra(ExpiryActionReceiver.EXTRA_MEDIA_ID, mediaId)
      .putExtra(ExpiryActionReceiver.EXTRA_LIFETIME_MS, lifetimeMs)

    return PendingIntent.getBroadcast(
      context,
      0,
      intent,
      PendingIntent.FLAG_IMMUTABLE,
    )
  }
}
