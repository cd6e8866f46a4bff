// Small replacement for androidx.work (not served here): unique work with its policies, run on the
// main looper, so that under Robolectric idling the looper or moving its clock runs due work.
package androidx.work

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class WorkManager private constructor(private val context: Context) {
  private val handler = Handler(Looper.getMainLooper())

  /** Per unique name: the queued or running request first, then those appended after it. */
  private val chains = mutableMapOf<String, ArrayDeque<WorkRequest>>()

  fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
    enqueue(name, policy == ExistingWorkPolicy.KEEP, request)

  fun enqueueUniquePeriodicWork(
    name: String,
    @Suppress("UNUSED_PARAMETER") policy: ExistingPeriodicWorkPolicy,
    request: PeriodicWorkRequest,
  ) = enqueue(name, true, request)

  private fun enqueue(name: String, keep: Boolean, request: WorkRequest) {
    val chain = chains.getOrPut(name) { ArrayDeque() }
    // KEEP drops the request while one of that name is queued or running; otherwise it waits
    // for the earlier ones to finish.
    if (chain.isNotEmpty() && keep) return
    chain.addLast(request)
    if (chain.size == 1) arm(name, request)
  }

  private fun arm(name: String, request: WorkRequest) {
    val constraints = request.constraints
    val uri = constraints?.contentUri
    when {
      request.periodMs > 0 -> handler.postDelayed({ run(name, request) }, request.periodMs)
      uri == null -> handler.post { run(name, request) }
      else -> watch(uri, constraints) { run(name, request) }
    }
  }

  /** Runs [work] once, after changes under [uri] pause for the update delay (or the max delay). */
  private fun watch(uri: Uri, constraints: Constraints, work: () -> Unit) {
    val resolver = context.contentResolver
    var firstChange = 0L
    lateinit var observer: ContentObserver
    val fire = Runnable {
      resolver.unregisterContentObserver(observer)
      work()
    }
    observer = object : ContentObserver(handler) {
      override fun onChange(selfChange: Boolean) {
        val now = SystemClock.uptimeMillis()
        if (firstChange == 0L) firstChange = now
        handler.removeCallbacks(fire)
        val left = constraints.maxDelayMs - (now - firstChange)
        handler.postDelayed(fire, minOf(constraints.updateDelayMs, left))
      }
    }
    resolver.registerContentObserver(uri, constraints.descendants, observer)
  }

  private fun run(name: String, request: WorkRequest) {
    val worker = request.workerClass
      .getConstructor(Context::class.java, WorkerParameters::class.java)
      .newInstance(context, WorkerParameters())
    // Runs on the main looper and ignores the returned Result, whereas WorkManager runs
    // Worker.doWork on a background executor and marks the work failed on failure.
    worker.doWork()
    if (request.periodMs > 0) return arm(name, request)
    val chain = chains.getValue(name)
    chain.removeFirst()
    chain.firstOrNull()?.let { arm(name, it) }
  }

  companion object {
    private var instance: WorkManager? = null

    /** One per application; a new application (as each Robolectric test has) gets a new one. */
    fun getInstance(context: Context): WorkManager {
      val app = context.applicationContext
      return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
    }
  }
}
