/*
 * Combines a clock check and a continuity check into one offline authority decision, then exposes
 * it as a State or a JSON snapshot. evaluate runs the clock guard first and feeds its result into
 * the continuity check. It then passes both to the policy object and merges that decision with the
 * clock's lease data. Every evaluate call, including those made through requireBusinessWrite and
 * snapshot, also writes the latest observation to the secure store, so each read has a storage
 * side effect.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

internal object YorenOfflineAuthorityR617Build47 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX47_5DAY_OFFLINE_AUTHORITY_EXPIRY_CERTIFICATION"
    /**
     * Secure-store key that holds the last observation; each new evaluation is compared against
     * it.
     */
    const val RECORD = "build47.offline.authority.last_evaluation"

    /**
     * Holds the policy verdict plus raw clock and continuity details for reporting; leaseId is
     * blank and deadlineEpoch zero when clock evaluation failed.
     */
    data class State(
        val businessWriteAllowed: Boolean,
        val readOnlyAllowed: Boolean,
        val code: String,
        val remainingSeconds: Long,
        val expired: Boolean,
        val freshOnlineLeaseRequired: Boolean,
        val clockState: String,
        val continuityCode: String,
        val leaseId: String,
        val deadlineEpoch: Long
    )

    fun evaluate(context: Context): State {
        val app = context.applicationContext
        /**
         * If the clock guard throws, writes are denied, read-only stays allowed and a fresh online
         * lease is required; the early return skips persistObservation, so nothing is stored.
         */
        val clock = runCatching { PosOfflineClockGuardR617A3.evaluate(app) }.getOrElse {
            return State(false, true, "BUILD47_CLOCK_EVALUATION_FAILED", 0L, false, true, "ERROR", "ERROR", "", 0L)
        }
        /**
         * A thrown continuity check becomes a gate with ok false, so the policy still decides and
         * the result is still persisted.
         */
        val continuity = runCatching { PosOfflineAuthorityContinuityR617Fix13.evaluate(app, clock) }.getOrElse {
            PosOfflineAuthorityContinuityR617Fix13.Gate(false, "FIX13_CONTINUITY_EVALUATION_FAILED")
        }
        val decision = YorenOfflineAuthorityPolicyR617Build47.evaluate(
            clockTrusted = clock.trusted,
            clockRevalidationRequired = clock.revalidationRequired,
            clockState = clock.state,
            remainingSeconds = clock.remainingSeconds,
            continuityOk = continuity.ok,
            continuityCode = continuity.code
        )
        /**
         * Authority fields come from the policy decision, while clock state, lease id and deadline
         * are copied from the clock result.
         */
        val result = State(
            businessWriteAllowed = decision.businessWriteAllowed,
            readOnlyAllowed = decision.readOnlyAllowed,
            code = decision.code,
            remainingSeconds = decision.remainingSeconds,
            expired = decision.expired,
            freshOnlineLeaseRequired = decision.freshOnlineLeaseRequired,
            clockState = clock.state,
            continuityCode = continuity.code,
            leaseId = clock.leaseId,
            deadlineEpoch = clock.offlineDeadlineEpoch
        )
        persistObservation(app, result)
        return result
    }

    /**
     * Returns the state without throwing; callers must check businessWriteAllowed themselves, as
     * the write gate does.
     */
    fun requireBusinessWrite(context: Context): State = evaluate(context)

    fun snapshot(context: Context): JSONObject {
        val state = evaluate(context)
        // A blank lease id is reported as JSON null, and max_offline_hours is a literal that is
        // not computed from MAX_OFFLINE_SECONDS; the flags after the deadline are constants.
        return JSONObject()
            .put("release", RELEASE)
            .put("version_code", YorenOfflineAuthorityPolicyR617Build47.VERSION_CODE)
            .put("max_offline_seconds", YorenOfflineAuthorityPolicyR617Build47.MAX_OFFLINE_SECONDS)
            .put("max_offline_hours", 120)
            .put("business_write_allowed", state.businessWriteAllowed)
            .put("read_only_allowed", state.readOnlyAllowed)
            .put("code", state.code)
            .put("remaining_seconds", state.remainingSeconds)
            .put("expired", state.expired)
            .put("fresh_online_lease_required", state.freshOnlineLeaseRequired)
            .put("clock_state", state.clockState)
            .put("continuity_code", state.continuityCode)
            .put("lease_id", state.leaseId.ifBlank { JSONObject.NULL })
            .put("offline_deadline_epoch", state.deadlineEpoch)
            .put("wall_clock_can_extend_authority", false)
            .put("timezone_can_extend_authority", false)
            .put("reboot_can_extend_authority", false)
            .put("same_lease_reanchor_after_reboot", false)
            .put("read_only_history_after_expiry", true)
            .put("device_data_read_after_expiry", true)
            .put("pos_auto_upload", false)
            .put("driver_auto_upload", false)
            .put("server_mutation", false)
    }

    /**
     * The whole body runs inside runCatching, so store failures are swallowed and evaluate still
     * returns its state.
     */
    private fun persistObservation(context: Context, state: State) {
        runCatching {
            // On first use previous is null, both safe calls yield null, and the comparison is
            // therefore true, so the first observation always logs an event.
            val previous = PosOfflineSecureDatabaseR617A3.readSecureJson(
                context,
                RECORD
            )
            // An event is only recorded when the code or the write permission differs from the last observation
            val changed = previous?.optString("code") != state.code ||
                previous?.optBoolean("business_write_allowed", false) != state.businessWriteAllowed
            // The stored observation is overwritten on every call, whether or not anything
            // changed.
            val observation = JSONObject()
                .put("release", RELEASE)
                .put("code", state.code)
                .put("business_write_allowed", state.businessWriteAllowed)
                .put("read_only_allowed", state.readOnlyAllowed)
                .put("remaining_seconds", state.remainingSeconds)
                .put("expired", state.expired)
                .put("fresh_online_lease_required", state.freshOnlineLeaseRequired)
                .put("clock_state", state.clockState)
                .put("continuity_code", state.continuityCode)
                .put("lease_id", state.leaseId)
                .put("offline_deadline_epoch", state.deadlineEpoch)
                .put("observed_wall_ms_non_authoritative", System.currentTimeMillis())
            PosOfflineSecureDatabaseR617A3.putSecureJson(context, RECORD, observation)
            // The event carries only a summary of the new state, not the full observation.
            if (changed) PosOfflineSecureDatabaseR617A3.recordEvent(
                context,
                "BUILD47_OFFLINE_AUTHORITY_STATE",
                JSONObject()
                    .put("code", state.code)
                    .put("business_write_allowed", state.businessWriteAllowed)
                    .put("expired", state.expired)
                    .put("remaining_seconds", state.remainingSeconds)
                    .put("server_mutation", false)
                    .put("automatic_upload", false)
            )
        }
    }
}
