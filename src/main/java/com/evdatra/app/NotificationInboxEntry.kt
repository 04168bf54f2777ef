/*
 * Holds one stored inbox notification as an immutable record, with times kept as epoch-millisecond
 * Longs.
 */
package com.evdatra.app

data class NotificationInboxEntry(
    val eventId: String,
    val notificationKey: String,
    val eventType: String,
    val groupName: String,
    val accountId: Long,
    val role: String,
    val entityType: String,
    val entityId: String,
    val revision: String,
    val title: String,
    val body: String,
    val deepLink: String,
    val payloadJson: String,
    val notificationId: Int,
    val receivedAt: Long,
    val expiresAt: Long,
    val readAt: Long,
    val actionState: String,
    val actionAt: Long,
    val dedupeCount: Int
) {
    /**
     * A non-positive expiresAt never expires; otherwise expiresAt 1000 counts as expired at now
     * 1000 and later.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        expiresAt > 0L && expiresAt <= now
}
