// Small replacement for androidx.core's notification compat (not served here), handing on to the
// platform's Notification.Builder.
@file:Suppress("DEPRECATION")

package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap

object NotificationCompat {
  const val CATEGORY_REMINDER = Notification.CATEGORY_REMINDER
  const val PRIORITY_HIGH = Notification.PRIORITY_HIGH

  class Builder(context: Context, channelId: String) {
    /**
     * Always uses the platform builder that takes a channel id, which needs API 26, while
     * androidx.core's builder also works on older releases.
     */
    private val builder = Notification.Builder(context, channelId)

    fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
    fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
    fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
    fun setCategory(category: String) = apply { builder.setCategory(category) }
    fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
    fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
    fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
    fun setLargeIcon(icon: Bitmap) = apply { builder.setLargeIcon(icon) }
    fun setStyle(style: BigPictureStyle) = apply { builder.setStyle(style.style) }

    fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) =
      apply { builder.addAction(icon, title, intent) }

    fun build(): Notification = builder.build()
  }

  class BigPictureStyle {
    internal val style = Notification.BigPictureStyle()

    fun bigPicture(picture: Bitmap) = apply { style.bigPicture(picture) }
    fun bigLargeIcon(icon: Bitmap?) = apply { style.bigLargeIcon(icon) }
  }
}
