/*
 * Anchors a trusted time reference to a verified offline lease, then estimates server time from
 * the monotonic elapsed clock rather than the wall clock. anchorFromVerifiedLease validates the
 * lease flags, the stage-specific requirements and the deadlines, then stores an anchor JSON in
 * the secure database under ANCHOR_KEY. evaluate needs that stored anchor. It checks device
 * binding, elapsed-clock rollback and reboot, then derives the estimated epoch and the remaining
 * seconds. snapshot serializes whatever evaluate returns.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

import org.json.JSONObject

object PosOfflineClockGuardR617A3 {
    /**
     * The same key is used for the write in anchorFromVerifiedLease and the read in evaluate, so
     * both must stay in step.
     */
    private const val ANCHOR_KEY = "trusted_clock_anchor"

    /**
     * trusted means the estimated epoch comes from the monotonic clock, and revalidationRequired
     * means a new lease is needed. Early failure paths rely on the zero and -1 defaults, and only
     * the two non-expired success paths set estimatedElapsedMs.
     */
    data class Status(
        val state: String,
        val trusted: Boolean,
        val revalidationRequired: Boolean,
        val estimatedServerEpoch: Long = 0,
        val offlineDeadlineEpoch: Long = 0,
        val remainingSeconds: Long = 0,
        val bootCount: Int = -1,
        val wallClockDriftMs: Long = 0,
        val timezoneChanged: Boolean = false,
        val leaseId: String = "",
        val estimatedElapsedMs: Long = 0
    )

    /**
     * Synchronized on the object, so concurrent anchoring calls run one at a time; evaluate is not
     * synchronized. Each failed check throws IllegalStateException with the quoted code as its
     * message before anything is stored.
     */
    @Synchronized
    fun anchorFromVerifiedLease(context: Context, payload: JSONObject) {
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val secure = PosOfflineSecureDatabaseR617A3.initialize(context)
        check(secure.ok) { secure.code }
        check(payload.optString("type") == "YOREN_POS_OFFLINE_LEASE") { "R617_A3_CLOCK_LEASE_TYPE_INVALID" }
        check(payload.optString("installation_id") == descriptor.installationId) { "R617_A3_CLOCK_INSTALLATION_MISMATCH" }
        check(payload.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) { "R617_A3_CLOCK_DEVICE_KEY_MISMATCH" }
        /**
         * The optBoolean defaults are the failing values, so a missing flag rejects the lease just
         * as a wrong value does.
         */
        check(payload.optBoolean("shadow_only", false)) { "R617_A3_CLOCK_REQUIRES_SHADOW_LEASE" }
        check(!payload.optBoolean("business_write_allowed", true)) { "R617_A3_CLOCK_BUSINESS_WRITE_FLAG_INVALID" }
        val stage = payload.optString("stage")
        /**
         * Only stage R617-A5 may allow local order creation, and then only as a journal with
         * offline payment and import acceptance forbidden. Every other stage must forbid order
         * creation.
         */
        if (stage == "R617-A5") {
            check(payload.optBoolean("offline_order_create_allowed", false)) { "R617_A5_CLOCK_LOCAL_ORDER_FLAG_MISSING" }
            check(payload.optBoolean("local_order_journal_only", false)) { "R617_A5_CLOCK_LOCAL_SCOPE_MISSING" }
            check(!payload.optBoolean("payment_offline_allowed", true)) { "R617_A5_CLOCK_PAYMENT_FLAG_INVALID" }
            check(!payload.optBoolean("import_accept_allowed", true)) { "R617_A5_CLOCK_IMPORT_FLAG_INVALID" }
        } else {
            check(!payload.optBoolean("offline_order_create_allowed", true)) { "R617_A3_CLOCK_ORDER_FLAG_INVALID" }
        }
        check(payload.optBoolean("kill_switch_closed", false)) { "R617_A3_CLOCK_KILL_SWITCH_INVALID" }

        val issued = payload.optLong("issued_at_epoch", 0)
        val deadline = payload.optLong("offline_deadline_epoch", 0)
        val subscriptionExpires = payload.optLong("subscription_valid_to_epoch", 0)
        /**
         * Epochs are in seconds. For example, issued 1000 and deadline 433000 pass only if the
         * subscription ends at or after 433000.
         */
        check(issued > 0 && deadline >= issued && subscriptionExpires >= deadline) { "R617_A3_CLOCK_DEADLINE_INVALID" }
        /**
         * 5 * 24 * 60 * 60 = 432000 seconds, which is 120 hours. A deadline of issued + 432001 is
         * rejected.
         */
        check(deadline <= issued + 5 * 24 * 60 * 60) { "R617_A3_CLOCK_DEADLINE_EXCEEDS_120H" }
        /**
         * An unrecognised stage already passed through the else branch above and is rejected here.
         */
        check(stage == "R617-A2" || stage == "R617-A3" || stage == "R617-A4" || stage == "R617-A5") { "R617_A3_CLOCK_STAGE_INVALID" }
        if (stage == "R617-A3" || stage == "R617-A4" || stage == "R617-A5") {
            // Maps A5 to 5, A4 to 4 and A3 to 3. Stage A2 skips this whole block.
            val expectedSchema = if (stage == "R617-A5") 5 else if (stage == "R617-A4") 4 else 3
            check(payload.optInt("schema_version", 0) == expectedSchema) { "R617_A3_CLOCK_SCHEMA_INVALID" }
            check(payload.optBoolean("protected_local_db_required", false)) { "R617_A3_LOCAL_DB_REQUIREMENT_MISSING" }
            check(payload.optBoolean("keystore_wrapping_required", false)) { "R617_A3_KEYSTORE_REQUIREMENT_MISSING" }
            check(payload.optBoolean("clock_guard_required", false)) { "R617_A3_CLOCK_REQUIREMENT_MISSING" }
            check(payload.optBoolean("reboot_revalidation_required", false)) { "R617_A3_REBOOT_REQUIREMENT_MISSING" }
        }
        if (stage == "R617-A4" || stage == "R617-A5") {
            check(payload.optBoolean("snapshot_download_allowed", false)) { "R617_SNAPSHOT_CAPABILITY_MISSING" }
            check(payload.optBoolean("snapshot_read_only", false)) { "R617_SNAPSHOT_READ_ONLY_MISSING" }
        }

        if (stage == "R617-A5") {
            check(payload.optString("continuity_contract") == "R617-FIX13") { "FIX13_CLOCK_CONTINUITY_CONTRACT_MISSING" }
            check(payload.optInt("continuity_schema_version", 0) == 13) { "FIX13_CLOCK_CONTINUITY_SCHEMA_INVALID" }
            // 120 * 60 * 60 = 432000, matching the 120-hour cap enforced above.
            check(payload.optLong("offline_window_max_seconds", 0) == 120L * 60 * 60) { "FIX13_CLOCK_WINDOW_POLICY_INVALID" }
            check(payload.optBoolean("wall_clock_not_authority", false)) { "FIX13_CLOCK_WALL_POLICY_INVALID" }
            check(payload.optBoolean("reboot_never_extends_deadline", false)) { "FIX13_CLOCK_REBOOT_POLICY_INVALID" }
        }

        /**
         * Captures the server issue epoch, elapsed realtime and wall time at one moment. evaluate
         * estimates time from the elapsed value and uses the wall value only for drift, with boot
         * count and timezone kept for change detection.
         */
        val anchor = JSONObject()
            .put("type", "YOREN_POS_TRUSTED_CLOCK_ANCHOR")
            .put("version", 1)
            .put("lease_stage", stage)
            .put("lease_id", payload.optString("lease_id"))
            .put("installation_id", descriptor.installationId)
            .put("device_key_fingerprint", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
            .put("secure_binding_hash", secure.bindingHash)
            .put("server_epoch", issued)
            .put("offline_deadline_epoch", deadline)
            .put("subscription_valid_to_epoch", subscriptionExpires)
            .put("anchor_elapsed_ms", SystemClock.elapsedRealtime())
            .put("anchor_wall_ms", System.currentTimeMillis())
            .put("anchor_boot_count", bootCount(context))
            .put("anchor_timezone_id", TimeZone.getDefault().id)
            .put("reboot_revalidation_required", true)
            .put("business_write_allowed", false)
        /**
         * Replaces any earlier anchor, so only the most recent verified lease governs evaluation.
         */
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, ANCHOR_KEY, anchor)
        PosOfflineSecureDatabaseR617A3.recordEvent(context, "TRUSTED_CLOCK_ANCHORED", JSONObject().put("lease_id", payload.optString("lease_id")).put("lease_stage", stage))
    }

    /**
     * Checks run in a fixed order, and the first failure returns a Status with trusted false. Only
     * the expired, drifted and valid outcomes report to the continuity component.
     */
    fun evaluate(context: Context): Status {
        val secure = PosOfflineSecureDatabaseR617A3.initialize(context)
        if (!secure.ok) return Status(secure.code, false, true)
        // A read exception is treated the same as a missing anchor.
        val anchor = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, ANCHOR_KEY) }.getOrNull()
            ?: return Status("NO_VERIFIED_LEASE", false, true, bootCount = bootCount(context))
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(context) }.getOrNull()
            ?: return Status("DEVICE_KEY_UNAVAILABLE", false, true)
        val currentBoot = bootCount(context)
        val leaseId = anchor.optString("lease_id")
        val deadline = anchor.optLong("offline_deadline_epoch", 0)
        // Any difference in installation, device key or database binding from the anchoring device
        // makes the anchor unusable here.
        if (anchor.optString("installation_id") != descriptor.installationId ||
            !anchor.optString("device_key_fingerprint").equals(descriptor.publicKeyFingerprint, true) ||
            !anchor.optString("secure_binding_hash").equals(secure.bindingHash, true)) {
            return Status("CLONE_OR_BINDING_MISMATCH", false, true, 0, deadline, 0, currentBoot, 0, false, leaseId)
        }

        val anchorBoot = anchor.optInt("anchor_boot_count", -1)
        val elapsedAtAnchor = anchor.optLong("anchor_elapsed_ms", -1)
        val elapsedNow = SystemClock.elapsedRealtime()
        // elapsedRealtime restarts from zero on boot, so a current value below the anchored one
        // means the clock restarted or the anchor is corrupt.
        if (elapsedAtAnchor < 0 || elapsedNow < elapsedAtAnchor) {
            return Status("ELAPSED_CLOCK_ROLLBACK", false, true, 0, deadline, 0, currentBoot, 0, false, leaseId)
        }
        // When both boot counts are known, any difference means a reboot. Without an anchored
        // count, the code compares estimated boot instants (wall minus elapsed): anchor 1,000,000
        // - 400,000 = 600,000 and now 2,000,000 - 500,000 = 1,500,000 differ by 900,000, which is
        // over 300,000, so it counts as rebooted.
        val rebooted = (anchorBoot >= 0 && currentBoot >= 0 && anchorBoot != currentBoot) ||
            (anchorBoot < 0 && (System.currentTimeMillis() - elapsedNow) - (anchor.optLong("anchor_wall_ms", 0) - elapsedAtAnchor) > 300_000L)
        if (rebooted) {
            return Status("REBOOT_REVALIDATION_REQUIRED", false, true, 0, deadline, 0, currentBoot, 0, false, leaseId)
        }

        val elapsedDelta = elapsedNow - elapsedAtAnchor
        // If anchor_wall_ms is missing, the default is the current time, which makes wallDelta
        // near zero.
        val wallDelta = System.currentTimeMillis() - anchor.optLong("anchor_wall_ms", System.currentTimeMillis())
        val drift = abs(wallDelta - elapsedDelta)
        val timezoneChanged = anchor.optString("anchor_timezone_id") != TimeZone.getDefault().id
        // Seconds are truncated. For example, server_epoch 1,000,000 with elapsedDelta 7,200,500
        // ms gives 1,007,200, and a deadline of 1,010,000 leaves 2,800 remaining.
        val estimated = anchor.optLong("server_epoch", 0) + elapsedDelta / 1000
        val remaining = (deadline - estimated).coerceAtLeast(0)
        if (estimated <= 0 || deadline <= 0) {
            return Status("CLOCK_ANCHOR_INVALID", false, true, estimated, deadline, remaining, currentBoot, drift, timezoneChanged, leaseId)
        }
        // Expiry keeps trusted true, because the estimate is still monotonic, but it requires
        // revalidation and reports zero remaining.
        if (estimated >= deadline) {
            PosOfflineAuthorityContinuityR617Fix13.observeTrustedClock(
                context,
                leaseId,
                estimated,
                deadline,
                currentBoot
            )
            return Status("LEASE_EXPIRED", true, true, estimated, deadline, 0, currentBoot, drift, timezoneChanged, leaseId)
        }
        // A wall-clock jump over five minutes or a timezone change is recorded but does not stop
        // the lease, since the estimate never used the wall clock.
        if (drift > 300_000L || timezoneChanged) {
            PosOfflineAuthorityContinuityR617Fix13.observeTrustedClock(
                context,
                leaseId,
                estimated,
                deadline,
                currentBoot
            )
            return Status("TIME_CHANGE_OBSERVED_MONOTONIC_CONTINUES", true, false, estimated, deadline, remaining, currentBoot, drift, timezoneChanged, leaseId, elapsedDelta)
        }
        PosOfflineAuthorityContinuityR617Fix13.observeTrustedClock(
            context,
            leaseId,
            estimated,
            deadline,
            currentBoot
        )
        // timezoneChanged is necessarily false at this point, because the branch above returns
        // whenever it is true.
        return Status("MONOTONIC_CLOCK_VALID", true, false, estimated, deadline, remaining, currentBoot, drift, false, leaseId, elapsedDelta)
    }

    /**
     * Runs a fresh evaluate on each call. The reboot, business-write and kill-switch fields are
     * constants regardless of status, and a blank lease id becomes JSON null.
     */
    fun snapshot(context: Context): JSONObject {
        val status = evaluate(context)
        return JSONObject()
            .put("release", "YOREN_POS_OFFLINE_SECURE_LOCAL_CLOCK_GUARD_R617_A3")
            .put("clock_guard_state", status.state)
            .put("trusted_monotonic_time", status.trusted)
            .put("revalidation_required", status.revalidationRequired)
            .put("estimated_server_epoch", status.estimatedServerEpoch)
            .put("offline_deadline_epoch", status.offlineDeadlineEpoch)
            .put("remaining_seconds", status.remainingSeconds)
            .put("boot_count", status.bootCount)
            .put("wall_clock_drift_ms", status.wallClockDriftMs)
            .put("timezone_changed", status.timezoneChanged)
            .put("lease_id", status.leaseId.ifBlank { JSONObject.NULL })
            .put("reboot_revalidation_required", true)
            .put("business_write_allowed", false)
            .put("kill_switch_enabled", true)
    }

    /**
     * Returns -1 when the setting is absent or reading it throws. A -1 turns off the boot-count
     * comparison in evaluate, which then falls back to the boot-instant estimate only when the
     * anchored count is also -1.
     */
    internal fun bootCount(context: Context): Int = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }.getOrDefault(-1)
}
