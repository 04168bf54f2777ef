/*
 * Reopens the inbox for a pending incoming event kept by the recovery store, unless the activity
 * is closing or the coordinator already has a snapshot. Events that are missing, expired or
 * already in a final state are settled in the store instead. Each path past the store lookup
 * records whether a recovery attempt succeeded.
 */
package com.evdatra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

object IncomingRecoveryControllerR679 {
    private const val TAG = "IncomingRecoveryR679"

    fun reclaimIfNeeded(activity: Activity): Boolean {
        val app = activity.applicationContext
        if (activity.isFinishing || activity.isDestroyed) return false
        if (IncomingEventCoordinatorR680.snapshot(app) != null) return false
        val pending = IncomingRecoveryStoreR679.bestEligible(app) ?: return false
        // A lookup that throws is treated like a missing event.
        val event = runCatching {
            NotificationInboxStore.get(app).findEvent(pending.eventId)
        }.getOrNull()
        if (event == null || event.isExpired() ||
            event.actionState in
            setOf("ACCEPTED", "REJECTED", "EXPIRED", "ENDED", "RESOLVED", "DISMISSED", "FAILED")
        ) {
            IncomingRecoveryStoreR679.transition(
                app,
                pending.eventId,
                pending.routeType,
                if (event?.isExpired() == true) "EXPIRED" else event?.actionState ?: "RESOLVED",
            )
            IncomingRecoveryStoreR679.markRecoveryAttempt(app, pending.eventId, false)
            return false
        }
        return runCatching {
            val intent = Intent(activity, NotificationInboxActivity::class.java).apply {
                putExtra("r679_recovery_event_id", pending.eventId)
                putExtra("r679_recovery_route", pending.routeType)
                // CLEAR_TOP with SINGLE_TOP hands the extras to an inbox activity already on the
                // stack instead of starting another copy.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
            activity.startActivity(intent)
            IncomingRecoveryStoreR679.markRecoveryAttempt(app, pending.eventId, true)
            IncomingDeliveryEvidenceR679.recordStage(
                app,
                pending.eventId,
                pending.routeType,
                "RECOVERY_RECLAIMED",
                "PASS",
                "foreground_process_recovery",
            )
            Log.i(
                TAG,
                "reclaimed route=${pending.routeType} kind=${pending.kind.wire}",
            )
            true
        }.onFailure { error ->
            IncomingRecoveryStoreR679.markRecoveryAttempt(app, pending.eventId, false)
            Log.w(TAG, "reclaim failed route=${pending.routeType}", error)
        }.getOrDefault(false)
    }
}
