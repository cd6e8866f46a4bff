/*
 * Runs the module's JavaScript-facing functions through its Expo definition under Robolectric,
 * driven either by a script of step lines (ExampleHost.run) or by the tests' Host. Host builds the
 * device side in its constructor: clock, granted permissions, the fake media store, the app's
 * start-up listeners, then the module named first in expo-module.config.json with an AppContext
 * that records every event. step turns one line into a function call or a device or person action.
 * Every step ends in settle, which drains the main looper and opens any activity the code started,
 * so that answer can reach the activity waiting on the system confirmation.
 */
package com.renlavel.example

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import com.renlavel.core.RenlavelCorePackage
import device.MediaStoreProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * The example host, run under Robolectric (the Android host): it does Expo's part for the module,
 * then plays the device and the person from an input file, one step a line, printing what each
 * step gives back and each event as it comes:
 *
 *     <JS function> <JSON arguments>    getScreenshots | setExpiry 1, null | trashNow [1, 2]
 *     save <folder> <file name>         a picture saved to the media store; gives its id
 *     delete <id>                       a picture deleted from the device
 *     notifications                     the notifications shown, with their ids and actions
 *     tap <notification id> [<action>]  a tap on a notification, or on one of its actions
 *     answer ok|cancel                  the answer to the system trash/restore confirmation
 *     wait <n>s|m|h|d                   time passing, so that due work runs
 *     allow|deny <permission>           READ_MEDIA_IMAGES or POST_NOTIFICATIONS given or taken
 *     startObserving | stopObserving    JS adds its first event listener or removes its last
 *
 * Start: mvn -q test -Dtest=ExampleHost -Dinput=example/jobs.txt
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // Events are printed as they arrive, between a step's line and its result.
    val host = Host { name, body -> println("event $name ${show(body)}") }
    // Needs -Dinput; blank lines and lines starting with # are skipped.
    File(System.getProperty("input")).forEachLine { line ->
      if (line.isNotBlank() && !line.startsWith("#")) {
        println("> $line")
        println(show(host.step(line)))
      }
    }
  }
}

/** Prints a value as JavaScript would see it. */
fun show(value: Any?): String = when (value) {
  // Unit, the result of a function that returns nothing, prints as undefined; null prints as null
  // through the else branch.
  Unit -> "undefined"
  is Map<*, *>, is List<*> -> JSONObject.wrap(value).toString()
  else -> value.toString()
}

class Host(onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }) {
  val app = RuntimeEnvironment.getApplication()
  val media: MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
  val notifications: NotificationManager = app.getSystemService(NotificationManager::class.java)!!
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  /** The activities the code started, and the one it opened last. */
  val started = mutableListOf<Intent>()
  // Set by settle to the activity it built last; answer sends the confirmation result to it.
  var activity: Activity? = null
  private val looper = shadowOf(Looper.getMainLooper())
  private val definition: ModuleDefinitionBuilder

  init {
    // Robolectric's clock, which the app's code reads (robolectric.properties instruments it),
    // starts at today's date.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
    // The person has allowed photo access and notifications.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
    // Runs the app's start-up listeners first, as the Application would, so the catch-up and
    // watcher are in place before the module exists.
    RenlavelCorePackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    // Read relative to the working directory; the module class is the first entry under
    // android.modules and needs a no-argument constructor.
    val config = JSONObject(File("expo-module.config.json").readText())
    val name = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app) { event, body ->
      events += event to body
      onEvent(event, body)
    }
    definition = module.definition()
    // JS counts as listening from the start; stopObserving turns it off.
    definition.onStartObserving()
    settle()
  }

  fun step(line: String): Any? {
    // For "setExpiry 1, null" word is "setExpiry" and rest is "1, null"; a line with no space
    // gives an empty rest.
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    val result = when (word) {
      "save" -> save(rest.substringBeforeLast(' '), rest.substringAfterLast(' '))
      "delete" -> app.contentResolver.delete(item(rest.toLong()), null, null)
      "notifications" -> notifications.activeNotifications.map {
        val extras = it.notification.extras
        mapOf(
          "id" to it.id,
          "title" to extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
          "text" to extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
          "actions" to it.notification.actions.orEmpty().map { action -> action.title.toString() },
        )
      }
      "tap" -> tap(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', "").ifEmpty { null })
      "answer" -> answer(rest == "ok")
      "wait" -> looper.idleFor(duration(rest))
      "allow", "deny" -> permission("android.permission.$rest", word == "allow")
      "startObserving" -> definition.onStartObserving()
      "stopObserving" -> definition.onStopObserving()
      else -> definition.functions.getValue(word)(js(JSONArray("[$rest]")) as List<*>)
    }
    // Runs after every kind of step, so due work and started activities are handled before the
    // result is returned.
    settle()
    return result
  }

  fun save(folder: String, name: String): Long {
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
      put(MediaStore.MediaColumns.DISPLAY_NAME, name)
      put(MediaStore.MediaColumns.SIZE, 1000)
    }
    return ContentUris.parseId(app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!)
  }

  private fun permission(permission: String, allowed: Boolean) {
    if (allowed) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
    // The notification manager's enabled flag is set too, so areNotificationsEnabled answers as
    // the permission does.
    if (permission == Manifest.permission.POST_NOTIFICATIONS) shadowOf(notifications).setNotificationsEnabled(allowed)
  }

  fun item(id: Long) = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

  /** A tap on the notification itself cancels it when it auto-cancels, as the system does. */
  private fun tap(id: Int, action: String?) {
    val notification = notifications.activeNotifications.first { it.id == id }.notification
    // Snapshots the live threads so that only those the tap starts are joined below, each for at
    // most five seconds.
    val before = Thread.getAllStackTraces().keys
    if (action == null) {
      // Cancelled before the content intent is sent, so the receiver already sees it gone.
      if (notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(id)
      notification.contentIntent.send()
    } else {
      // The action is found by its title; a title that no action has throws.
      notification.actions.first { it.title.toString() == action }.actionIntent.send()
    }
    // A receiver may finish its work on a thread of its own.
    looper.idle()
    (Thread.getAllStackTraces().keys - before).forEach { it.join(5000) }
  }

  @Suppress("DEPRECATION")
  private fun answer(ok: Boolean) {
    // Applied to the media store before the result reaches the activity, so the items are already
    // trashed or restored when it reacts.
    media.answer(ok)
    val activity = activity!!
    // The request code is taken from what the activity last asked for, so the result matches
    // whatever code it used.
    val request = shadowOf(activity).lastIntentSenderRequest
    shadowOf(activity).callOnActivityResult(request.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
  }

  /** Runs what is due now and opens the activities the code started, as Android would. */
  private fun settle() {
    // Loops because an activity built here may start another; it ends when no started intent is
    // left.
    while (true) {
      looper.idle()
      val intent = shadowOf(app).nextStartedActivity ?: return
      started += intent
      // Intents without a component, such as the system settings screen, are only recorded, not
      // built.
      val activityClass = intent.component?.let { Class.forName(it.className) } ?: continue
      @Suppress("UNCHECKED_CAST")
      activity = Robolectric.buildActivity(activityClass as Class<Activity>, intent).setup().get()
    }
  }

  private fun duration(text: String): Duration {
    // "90m" gives 90 minutes; any last letter other than s, m or h is read as days.
    val n = text.dropLast(1).toLong()
    return when (text.last()) {
      's' -> Duration.ofSeconds(n)
      'm' -> Duration.ofMinutes(n)
      'h' -> Duration.ofHours(n)
      else -> Duration.ofDays(n)
    }
  }

  /** JSON as JavaScript hands it on: numbers as Long, arrays as lists, objects as maps, null. */
  private fun js(value: Any?): Any? = when (value) {
    // Ints are widened to Long, so "5" arrives as 5L, as the comment above says JavaScript hands
    // numbers on.
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { js(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { js(value.get(it)) }
    is Int -> value.toLong()
    else -> value
  }
}
