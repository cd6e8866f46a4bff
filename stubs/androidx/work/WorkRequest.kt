// Small replacement for androidx.work (not served here): the members this project calls.
package androidx.work

import android.net.Uri
import java.util.concurrent.TimeUnit

enum class ExistingWorkPolicy { KEEP, APPEND_OR_REPLACE }

enum class ExistingPeriodicWorkPolicy { KEEP }

class Constraints(
  val contentUri: Uri?,
  val descendants: Boolean,
  val updateDelayMs: Long,
  val maxDelayMs: Long,
) {
  class Builder {
    private var uri: Uri? = null
    private var descendants = false
    private var updateDelayMs = 0L
    private var maxDelayMs = 0L

    fun addContentUriTrigger(uri: Uri, triggerForDescendants: Boolean) = apply {
      this.uri = uri
      descendants = triggerForDescendants
    }

    fun setTriggerContentUpdateDelay(duration: Long, unit: TimeUnit) =
      apply { updateDelayMs = unit.toMillis(duration) }

    fun setTriggerContentMaxDelay(duration: Long, unit: TimeUnit) =
      apply { maxDelayMs = unit.toMillis(duration) }

    fun build() = Constraints(uri, descendants, updateDelayMs, maxDelayMs)
  }
}

/** [periodMs] is 0 for work that runs once. */
open class WorkRequest(
  val workerClass: Class<out Worker>,
  val constraints: Constraints?,
  val periodMs: Long,
)

class OneTimeWorkRequest(workerClass: Class<out Worker>, constraints: Constraints?) :
  WorkRequest(workerClass, constraints, 0) {
  class Builder(private val workerClass: Class<out Worker>) {
    private var constraints: Constraints? = null

    fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

    fun build() = OneTimeWorkRequest(workerClass, constraints)
  }
}

/**
 * Periodic requests carry no constraints here, and the interval is used as given, while
 * WorkManager raises any interval below 15 minutes to 15 minutes.
 */
class PeriodicWorkRequest(workerClass: Class<out Worker>, periodMs: Long) :
  WorkRequest(workerClass, null, periodMs) {
  class Builder(private val workerClass: Class<out Worker>, private val periodMs: Long) {
    fun build() = PeriodicWorkRequest(workerClass, periodMs)
  }
}

inline fun <reified W : Worker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : Worker> PeriodicWorkRequestBuilder(repeatInterval: Long, unit: TimeUnit) =
  PeriodicWorkRequest.Builder(W::class.java, unit.toMillis(repeatInterval))
