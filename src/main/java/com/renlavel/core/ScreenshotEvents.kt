package com.renlavel.core

/**
 * Forwards [Screenshot] events to the currently registered [listener].
 *
 * [emit] invokes the listener on the caller's thread; without a listener the
 * event is dropped.
 */
object ScreenshotEvents {
    const val DETECTED = "onScreenshotDetected"
    const val UPDATED = "onScreenshotUpdated"

    /**
     * Volatile makes listener changes visible to other threads. emit reads the listener once, so
     * the null check and the call use the same value.
     */
    @Volatile
    var listener: ((event: String, screenshot: Screenshot) -> Unit)? = null

    fun emit(event: String, screenshot: Screenshot) {
        listener?.invoke(event, screenshot)
    }
}
