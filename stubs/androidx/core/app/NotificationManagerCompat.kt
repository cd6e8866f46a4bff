// Small replacement for androidx.core's notification compat (not served here), handing on to the
// platform's NotificationManager and NotificationChannel.
package androidx.core.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
  fun areNotificationsEnabled() = manager.areNotificationsEnabled()

  /**
   * Calls the platform directly, which needs API 26; androidx.core's version does nothing on older
   * releases.
   */
  fun createNotificationChannel(channel: NotificationChannelCompat) =
    manager.createNotificationChannel(channel.channel)

  fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

  fun cancel(id: Int) = manager.cancel(id)

  companion object {
    const val IMPORTANCE_DEFAULT = NotificationManager.IMPORTANCE_DEFAULT
    const val IMPORTANCE_HIGH = NotificationManager.IMPORTANCE_HIGH

    fun from(context: Context) =
      NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
  }
}

class NotificationChannelCompat private constructor(internal val channel: NotificationChannel) {
  class Builder(id: String, importance: Int) {
    private val channel = NotificationChannel(id, id, importance)

    fun setName(name: CharSequence) = apply { channel.name = name }
    fun setDescription(description: String) = apply { channel.description = description }
    fun build() = NotificationChannelCompat(channel)
  }
}
