/*
 * Drives each job of the module end to end under Robolectric through the shared Host, which plays
 * the media store, the clock, the notifications and the person. Each test starts from a fresh
 * Application: closeStore clears the process-wide ScreenshotStore, and the lazy host then runs the
 * module's start-up catch-up and JS setup on first use. Small helpers read state back as JS would
 * see it, through getScreenshots, the active notifications and the events the module sent. shot()
 * waits a second after each save so that the watcher's work has run before the test goes on.
 */
package com.renlavel.core

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import com.renlavel.core.RenlavelSettings.DAY_MS
import com.renlavel.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

/** Each job of the module as its caller starts it, through the example host. */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  /**
   * Built on first use, which is inside the test body, so closeStore has already run; the
   * version-one test also relies on this to write its database file before the Host's start-up
   * opens the store.
   */
  private val host by lazy { Host() }

  @Before
  fun closeStore() {
    // The store is one per process; each test's new Application needs its own.
    val instance = ScreenshotStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (instance.get(null) as ScreenshotStore?)?.close()
    instance.set(null, null)
  }

  /**
   * Closes the in-memory SQLite database behind the fake media store.
   */
  @After
  fun closeMediaStore() = host.media.shutdown()

  /**
   * Saves a picture, by default in the screenshots folder, then lets a second pass so the
   * watcher's delayed work runs; gives the new media id.
   */
  private fun shot(name: String, folder: String = "Pictures/Screenshots/"): Long =
    host.save(folder, name).also { host.step("wait 1s") }

  private fun screenshots() = host.step("getScreenshots") as List<Map<String, Any?>>
  private fun screenshot(id: Long) = screenshots().single { it["mediaId"] == id }
  private fun status(id: Long) = screenshot(id)["status"]
  private fun notifications() = host.step("notifications") as List<Map<String, Any?>>
  /**
   * The summary is the one notification posted under id Int.MAX_VALUE; null when it is not
   * showing.
   */
  private fun summary() = notifications().singleOrNull { it["id"] == Int.MAX_VALUE }?.get("title")
  /**
   * The mediaId of each event with that name, in the order sent; every such event is expected to
   * carry a body.
   */
  private fun events(name: String) = host.events.filter { it.first == name }.map { it.second!!["mediaId"] }
  /**
   * One millisecond before Robolectric's clock, so an expiry set to it is already due.
   */
  private fun past() = ShadowSystem.currentTimeMillis() - 1

  @Test
  fun catchUpAtStartScansPostsTheSummaryAndArmsTheWatcher() {
    val first = shot("a.png") // found by the watcher that the catch-up at the host's start armed
    host.step("setExpiry $first, ${past()}")
    // Saved without waiting, so the watcher has not stored it and only the catch-up scan can find
    // it.
    val second = host.save("Pictures/Screenshots/", "b.png")
    // Runs the start-up catch-up again, as a new process would.
    RenlavelCorePackage().createApplicationLifecycleListeners(host.app).forEach { it.onCreate(host.app) }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(first, second), events("onScreenshotDetected"))
    // Only the first had expired, so the summary counts one.
    assertEquals("1 screenshot faded", summary())
  }

  @Test
  fun watcherStoresNewScreenshotsOnceAndPrompts() {
    host.step("startWatching")
    host.step("startWatching")
    val observers = shadowOf(host.app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    assertEquals(1, observers.size)
    // Saved without a wait; the camera save below and its one-second wait let the watcher run, and
    // the camera picture is not stored because it is outside the screenshots folder.
    val first = host.save("Pictures/Screenshots/", "a.png")
    shot("b.jpg", "DCIM/Camera/")
    val stored = screenshots().single()
    assertEquals(first, stored["mediaId"])
    assertEquals("pending", stored["status"])
    assertEquals(stored["takenAt"] as Long + 60 * DAY_MS, stored["expiresAt"])
    val prompt = notifications().single()
    assertEquals("It fades in 2 months unless you choose.", prompt["text"])
    assertEquals(listOf("1 day", "1 week", "Keep"), prompt["actions"])
    val second = shot("c.png")
    assertEquals(listOf(first, second), events("onScreenshotDetected"))
  }

  @Test
  fun promptActionsScheduleOrKeepAndCancelThePrompt() {
    val week = shot("a.png")
    val kept = shot("b.png")
    // Each action tap also cancels that screenshot's prompt and sends one update event.
    host.step("tap $week 1 week")
    host.step("tap $kept Keep")
    assertEquals("scheduled", status(week))
    assertEquals(ShadowSystem.currentTimeMillis() + 7 * DAY_MS, screenshot(week)["expiresAt"])
    assertEquals("kept", status(kept))
    assertNull(screenshot(kept)["expiresAt"])
    assertTrue(notifications().isEmpty())
    assertEquals(listOf(week, kept), events("onScreenshotUpdated"))
  }

  @Test
  fun screenshotsAreListedNewestFirst() {
    val older = shot("a.png")
    val newer = shot("b.png")
    // Newest first by time taken; shot's one-second wait makes the two times differ.
    assertEquals(listOf(newer, older), screenshots().map { it["mediaId"] })
  }

  @Test
  fun setExpirySchedulesKeepsOrAnswersNullForAnUnknownId() {
    val id = shot("a.png")
    // setExpiry gives back the updated screenshot as a map: a number schedules it, null keeps it,
    // and an id the store lacks gives null.
    assertEquals(123L, (host.step("setExpiry $id, 123") as Map<String, Any?>)["expiresAt"])
    assertEquals("scheduled", status(id))
    assertEquals("kept", (host.step("setExpiry $id, null") as Map<String, Any?>)["status"])
    assertNull(host.step("setExpiry 999, null"))
  }

  @Test
  fun settingsIgnoreWrongTypesAndTheDefaultLifetimeIsUsed() {
    val defaults = mapOf("defaultLifetimeMs" to 60 * DAY_MS, "askEachTime" to true, "onboarded" to false)
    assertEquals(defaults, host.step("getSettings"))
    // 1209600000 ms is 14 days; askEachTime given as a string is ignored and stays true, while the
    // boolean onboarded is taken.
    val updated = host.step("updateSettings {\"defaultLifetimeMs\": 1209600000, \"askEachTime\": \"no\", \"onboarded\": true}")
    assertEquals(mapOf("defaultLifetimeMs" to 14 * DAY_MS, "askEachTime" to true, "onboarded" to true), updated)
    val asked = shot("a.png")
    assertEquals("It fades in 2 weeks unless you choose.", notifications().single()["text"])
    host.step("updateSettings {\"askEachTime\": false}")
    val unasked = shot("b.png")
    // With askEachTime off no prompt is posted; prompts use the media id as an Int for their
    // notification id, so only the first remains.
    assertEquals(listOf(asked.toInt()), notifications().map { it["id"] })
    assertEquals(screenshot(unasked)["takenAt"] as Long + 14 * DAY_MS, screenshot(unasked)["expiresAt"])
  }

  @Test
  fun lifetimesAreNamedInTheirLargestWholeUnit() {
    // 60 days reads as 2 months and 14 days as 2 weeks; 10 days is no whole number of weeks so
    // stays in days; DAY_MS / 48 is half an hour and is named 1 hour.
    val names = listOf(60 * DAY_MS, 14 * DAY_MS, 10 * DAY_MS, DAY_MS / 48)
      .map { RenlavelSettings.describeLifetime(host.app, it) }
    assertEquals(listOf("2 months", "2 weeks", "10 days", "1 hour"), names)
  }

  @Test
  fun requestManageMediaOpensTheSystemScreenForThisPackage() {
    assertEquals(true, host.step("canManageMedia"))
    assertEquals(true, host.step("requestManageMedia"))
    assertEquals(Settings.ACTION_REQUEST_MANAGE_MEDIA, host.started.last().action)
    assertEquals("package:com.renlavel.app", host.started.last().dataString)
  }

  @Test
  fun hourlyCleanupSummarisesNewlyExpiredOnlyAndMarksMissingGone() {
    val (a, b, c) = listOf(shot("a.png"), shot("b.png"), shot("c.png"))
    host.step("setExpiry $a, ${past()}")
    host.step("setExpiry $b, ${past()}")
    // b is deleted from the device while expired, so the hourly run marks it gone and the summary
    // counts only a.
    host.step("delete $b")
    host.step("wait 1h")
    assertEquals("1 screenshot faded", summary())
    assertEquals("gone", status(b))
    host.notifications.cancel(Int.MAX_VALUE)
    // Nothing newly expired in this hour, so no summary is posted again.
    host.step("wait 1h")
    assertNull(summary())
    host.step("setExpiry $c, ${past()}")
    host.step("wait 1h")
    // Once c newly expires, the summary counts every expired one still on the device: a and c.
    assertEquals("2 screenshots faded", summary())
    // Tapping the summary opens the trash confirmation; OK trashes a and c and leaves b gone.
    host.step("tap ${Int.MAX_VALUE}")
    host.step("answer ok")
    assertEquals(listOf("trashed", "gone", "trashed"), listOf(a, b, c).map { status(it) })
  }

  @Test
  fun trashNowChangesNothingOnCancelAndTrashesOnOk() {
    val id = shot("a.png")
    host.step("trashNow [$id]")
    host.step("answer cancel")
    assertEquals("pending", status(id))
    host.step("trashNow [$id]")
    host.step("answer ok")
    assertEquals("trashed", status(id))
    assertEquals(ShadowSystem.currentTimeMillis(), screenshot(id)["trashedAt"])
    // The fake media store leaves trashed items out of queries, so the item no longer shows up.
    assertEquals(0, host.app.contentResolver.query(host.item(id), null, null, null)!!.use { it.count })
  }

  @Test
  fun trashScreenRecreatedDuringTheDialogWaitsAndMarksWhatItAsked() {
    val id = shot("a.png")
    val intent = ScreenshotCleaner.trashIntent(host.app, longArrayOf(id))
    // Recreated before the person answers: the new instance must not ask the system again, yet the
    // result it gets is still applied to the ids in its intent.
    val controller = Robolectric.buildActivity(TrashActivity::class.java, intent).setup().recreate()
    assertNull(shadowOf(controller.get()).lastIntentSenderRequest)
    @Suppress("DEPRECATION")
    shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_OK, null)
    assertEquals("trashed", status(id))
  }

  @Test
  fun trashExpiredCancelsTheSummaryAndTrashesOnlyExpired() {
    val expired = shot("a.png")
    val fresh = shot("b.png")
    host.step("setExpiry $expired, ${past()}")
    host.step("wait 1h")
    host.step("trashExpired")
    // The summary is cancelled as soon as trashing starts, before the person answers.
    assertNull(summary())
    host.step("answer ok")
    assertEquals(listOf("trashed", "pending"), listOf(expired, fresh).map { status(it) })
  }

  @Test
  fun restoreAsksOnlyTrashedBackAndMarksUnrestorableGone() {
    val (a, b, c) = listOf(shot("a.png"), shot("b.png"), shot("c.png"))
    host.step("trashNow [$a, $b]")
    host.step("answer ok")
    host.step("delete $b")
    // c was never trashed, so only a goes into the confirmation and c stays pending.
    host.step("restore [$a, $c]")
    host.step("answer ok")
    assertEquals(mapOf("status" to "kept", "expiresAt" to null, "trashedAt" to null), screenshot(a).filterKeys { it in setOf("status", "expiresAt", "trashedAt") })
    assertEquals("pending", status(c))
    // b was trashed and then deleted, so the media store refuses the request and the module marks
    // b gone with no answer step.
    host.step("restore [$b]")
    assertEquals("gone", status(b))
  }

  @Test
  fun eventsReachJsOnlyWhileItObserves() {
    val seen = shot("a.png")
    // While JS has no listener, neither b's detection nor the keep of seen reaches the events.
    host.step("stopObserving")
    shot("b.png")
    host.step("setExpiry $seen, null")
    host.step("startObserving")
    host.step("setExpiry $seen, 5")
    assertEquals(listOf(seen), events("onScreenshotDetected"))
    assertEquals(listOf(seen), events("onScreenshotUpdated"))
    assertEquals(mapOf("mediaId" to seen, "expiresAt" to 5L), host.events.last().second!!.filterKeys { it in setOf("mediaId", "expiresAt") })
  }

  @Test
  fun versionOneStoreGainsTheNewColumnsAndKeepsItsRows() {
    val file = RuntimeEnvironment.getApplication().getDatabasePath("renlavel.db").apply { parentFile!!.mkdirs() }
    // Writes a version-1 database with the old screenshots table at the path the store uses,
    // before the Host exists.
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      db.execSQL(
        "CREATE TABLE screenshots (media_id INTEGER PRIMARY KEY, uri TEXT NOT NULL, " +
          "display_name TEXT NOT NULL, taken_at INTEGER NOT NULL, expires_at INTEGER, status TEXT NOT NULL)",
      )
      db.execSQL("INSERT INTO screenshots VALUES (7, 'content://media/7', 'a.png', 1000, NULL, 'kept')")
      db.version = 1
    }
    // Opening it upgrades it: the row survives with the added value read as 0, and markTrashed
    // then works on it.
    assertEquals(listOf(Screenshot(7, "content://media/7", "a.png", 1000, null, "kept", 0).toMap()), screenshots())
    assertEquals(3000L, ScreenshotStore.get(host.app).markTrashed(7, 3000)!!.trashedAt)
  }

  @Test
  fun withoutPhotoAccessWorkersSkipAndTheWatcherWaitsToBeScheduledAgain() {
    host.step("deny READ_MEDIA_IMAGES")
    val a = shot("a.png")
    host.step("wait 1h")
    host.step("allow READ_MEDIA_IMAGES")
    val b = shot("b.png")
    // b is not detected: the watcher does not arm itself again once access returns.
    assertTrue(events("onScreenshotDetected").isEmpty())
    host.step("startWatching")
    val c = shot("c.png")
    assertEquals(listOf(a, b, c), events("onScreenshotDetected"))
  }

  @Test
  fun withoutNotificationPermissionNothingIsPostedUntilItIsGiven() {
    host.step("deny POST_NOTIFICATIONS")
    val id = shot("a.png")
    host.step("setExpiry $id, ${past()}")
    host.step("wait 1h")
    host.step("allow POST_NOTIFICATIONS")
    // Giving permission back posts nothing by itself; the next hourly run posts the summary, still
    // counting the screenshot that expired while notifications were off.
    assertTrue(notifications().isEmpty())
    host.step("wait 1h")
    assertEquals("1 screenshot faded", summary())
  }
}
