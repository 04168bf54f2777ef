/*
 * Carries inbox counts as an immutable value with no logic of its own.
 */
package com.evdatra.app

data class NotificationInboxSummary(
    val total: Int,
    val unread: Int,
    val actionable: Int,
    val expired: Int
)
