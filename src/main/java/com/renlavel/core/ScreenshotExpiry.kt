package com.renlavel.core

import android.content.Context

/**
 * Records the expiry chosen for a screenshot in [ScreenshotStore].
 */
object ScreenshotExpiry {

    /** Persists the expiry deadline for [mediaId], cancels its notification and emits an update. */
    fun choose(context: Context, mediaId: Long, expiresAt: Long?): Screenshot? {
        // No deadline means the screenshot is kept; otherwise it is scheduled.
        val status = if (expiresAt == null) Screenshot.STATUS_KEPT else Screenshot.STATUS_SCHEDULED

        // A null from setExpiry returns null, and no notification is cancelled and no event is
        // emitted.
        val updated = ScreenshotStore.get(context).setExpiry(mediaId, expiresAt, status)
            ?: return null
        // Cancelling and emitting happen only after the store accepts the change.
        ScreenshotNotifier.cancel(context, mediaId)
        ScreenshotEvents.emit(ScreenshotEvents.UPDATED, updated)
        return updated
    }
}
