// Small replacement for androidx.work (not served here): the members this project calls.
package androidx.work

import android.content.Context

class WorkerParameters

abstract class Worker(context: Context, @Suppress("UNUSED_PARAMETER") params: WorkerParameters) {
  val applicationContext: Context = context.applicationContext

  abstract fun doWork(): Result

  /**
   * No retry result here, unlike WorkManager's Result.
   */
  sealed class Result {
    object Success : Result()
    object Failure : Result()

    companion object {
      fun success(): Result = Success
      fun failure(): Result = Failure
    }
  }
}
