package com.renlavel.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Records the expiry chosen from a screenshot notification action via
 * [ScreenshotExpiry]. The work runs on a background thread under a [goAsync]
 * pending result.
 */
class ExpiryActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val mediaId = intent.getLongExtra(EXTRA_MEDIA_ID, -1L)
        // A missing id reads as -1, so the broadcast is ignored.
        if (mediaId < 0) return

        val lifetimeMs = intent.getLongExtra(EXTRA_LIFETIME_MS, KEEP)
        // A missing lifetime reads as KEEP, so no lifetime means keep forever.
        val expiresAt = if (lifetimeMs == KEEP) null else System.currentTimeMillis() + lifetimeMs

        // The broadcast stays alive until finish(); the finally block calls it even if choose
        // throws.
        val pending = goAsync()
        thread {
            try {
                ScreenshotExpiry.choose(context.applicationContext, mediaId, expiresAt)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_MEDIA_ID = "mediaId"
        const val EXTRA_LIFETIME_MS = "lifetimeMs"

        /** Sentinel lifetime meaning "keep forever" (no expiry). */
        const val KEEP = -1L
    }
}
