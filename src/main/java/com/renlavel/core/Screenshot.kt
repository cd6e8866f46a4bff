package com.renlavel.core

/**
 * One screenshot tracked by Renlavel, convertible to a plain map via [toMap].
 */
data class Screenshot(
    /** MediaStore row id. */
    val mediaId: Long,
    /** content:// URI of the image. */
    val uri: String,
    /** File display name. */
    val displayName: String,
    /** When the screenshot was taken. */
    val takenAt: Long,
    /** Epoch-ms expiry deadline, or null when no deadline is set (e.g. [STATUS_KEPT]). */
    val expiresAt: Long?,
    val status: String,
    val size: Long,
    /** Epoch-ms when moved to Renlavel Trash, or null. */
    val trashedAt: Long? = null,
) {
    /**
     * Keys mirror the property names; null expiresAt and trashedAt stay as entries with null
     * values.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "mediaId" to mediaId,
        "uri" to uri,
        "displayName" to displayName,
        "takenAt" to takenAt,
        "expiresAt" to expiresAt,
        "status" to status,
        "size" to size,
        "trashedAt" to trashedAt,
    )

    /**
     * These literal strings appear in toMap output, so renaming one changes what listeners
     * receive.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SCHEDULED = "scheduled"
        const val STATUS_KEPT = "kept"
        const val STATUS_TRASHED = "trashed"
        const val STATUS_GONE = "gone" // source row disappeared from MediaStore
    }
}
