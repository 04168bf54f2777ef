/*
 * Keeps one encrypted continuity record that ties the most recently accepted offline lease to this
 * installation, the device key fingerprint and the secure database binding hash, and tracks the
 * highest server time trusted so far. preflightVerifiedLease checks a signed lease payload against
 * that record without writing, and commitVerifiedLease then overwrites the record, raising the
 * high-water mark to at least the lease's issue time. evaluate re-checks the binding, the boot
 * count, the clock guard's status and the deadline, and on success calls observeTrustedClock,
 * which moves the high-water mark forward in steps. snapshot runs the clock guard and evaluate
 * together and adds fixed policy flags for reporting. Every public entry except
 * observeTrustedClock catches all errors and returns a failed Gate carrying a sanitized code.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * R617-FIX13 offline authority continuity.
 *
 * Binds the accepted offline lease to the installation, the device key and the secure
 * database, and keeps a trusted server-time high-water mark so that neither the wall
 * clock nor a reboot can extend the offline window. Wall time is stored as
 * observational only.
 */
object PosOfflineAuthorityContinuityR617Fix13 {
    const val RELEASE = "YOREN_POS_OFFLINE_5DAY_REBOOT_CLOCK_CLONE_HARDENING_R617_FIX13"
    const val STAGE = "R617-FIX13"
    const val SCHEMA_VERSION = 13
    /**
     * Longest allowed gap between issue time and deadline: 5 × 24 × 60 × 60 = 432000 seconds, or
     * 120 hours. Both the server contract and each lease window are checked against it.
     */
    const val MAX_OFFLINE_WINDOW_SECONDS = 5L * 24L * 60L * 60L
    /**
     * With zero tolerance, a new lease whose issue time is even one second before the stored
     * high-water mark or the last issue time is refused.
     */
    private const val SERVER_TIME_BACKWARD_TOLERANCE_SECONDS = 0L
    /**
     * observeTrustedClock writes only when the new estimate is more than this far past the stored
     * mark. This keeps writes infrequent, so the stored mark may lag the real server time by up to
     * 30 seconds.
     */
    private const val HIGH_WATER_WRITE_STEP_SECONDS = 30L
    /**
     * Key under which the single continuity record is stored in the secure database. Each commit
     * replaces it whole.
     */
    private const val RECORD = "r617.fix13.authority.continuity"

    /**
     * Result of every check. On failure only ok and code are set, so leaseId is empty, both epochs
     * are 0 and acceptedBootCount is -1.
     */
    data class Gate(
        val ok: Boolean,
        val code: String,
        val leaseId: String = "",
        val trustedHighWaterEpoch: Long = 0L,
        val deadlineEpoch: Long = 0L,
        val acceptedBootCount: Int = -1
    )

    /**
     * Read-only check run before a lease is accepted. Any thrown message becomes the returned code
     * through sanitize.
     */
    fun preflightVerifiedLease(context: Context, payload: JSONObject): Gate {
        return try {
            val app = context.applicationContext
            // Payloads from any other stage return ok at once, and nothing else in them is
            // checked.
            if (payload.optString("stage") != "R617-A5") return Gate(true, "FIX13_NON_OPERATIONAL_LEASE_IGNORED", payload.optString("lease_id"))
            requireFix13ServerContract(payload)
            val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(app)
            val database = PosOfflineSecureDatabaseR617A3.initialize(app)
            if (!database.ok) throw IllegalStateException("FIX13_SECURE_DB_${database.code}")
            if (payload.optString("installation_id") != descriptor.installationId) throw IllegalStateException("FIX13_INSTALLATION_MISMATCH")
            // The fingerprint is compared without regard to case because commit stores it
            // lowercased.
            if (!payload.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, ignoreCase = true)) throw IllegalStateException("FIX13_DEVICE_KEY_MISMATCH")
            val leaseId = payload.optString("lease_id")
            val requestUuid = payload.optString("request_uuid")
            val issued = payload.optLong("issued_at_epoch", 0L)
            val deadline = payload.optLong("offline_deadline_epoch", 0L)
            if (leaseId.isBlank() || requestUuid.isBlank()) throw IllegalStateException("FIX13_LEASE_IDENTITY_MISSING")
            // The window must be positive and within the maximum. For example, issued 1000 with
            // deadline 433000 passes, but deadline 433001 fails.
            if (issued <= 0L || deadline <= issued || deadline - issued > MAX_OFFLINE_WINDOW_SECONDS) throw IllegalStateException("FIX13_OFFLINE_WINDOW_INVALID")
            // A record that is missing or unreadable comes back as null here, so the lease is
            // handled as the first one and no rollback checks run.
            val existing = readRecord(app)
            val boot = PosOfflineClockGuardR617A3.bootCount(app)
            if (existing != null) {
                assertBinding(existing, descriptor.installationId, descriptor.publicKeyFingerprint, database.bindingHash)
                val lastLeaseId = existing.optString("last_lease_id")
                val lastIssued = existing.optLong("last_lease_issued_epoch", 0L)
                val lastDeadline = existing.optLong("last_lease_deadline_epoch", 0L)
                val lastBoot = existing.optInt("accepted_boot_count", -1)
                // Older records without a high-water field fall back to the last issue time.
                val high = existing.optLong("trusted_server_high_water_epoch", lastIssued)
                // Re-presenting the committed lease is accepted only if its times are unchanged
                // and the clock guard reports no reboot, rollback or clone state. A reboot
                // therefore forces a new lease instead of re-anchoring the old one.
                if (leaseId == lastLeaseId) {
                    if (issued != lastIssued || deadline != lastDeadline) throw IllegalStateException("FIX13_SAME_LEASE_MUTATION")
                    val clock = PosOfflineClockGuardR617A3.evaluate(app)
                    if (clock.leaseId != lastLeaseId) throw IllegalStateException("FIX13_EXISTING_CLOCK_LEASE_MISMATCH")
                    if (clock.state == "REBOOT_REVALIDATION_REQUIRED" || clock.state == "ELAPSED_CLOCK_ROLLBACK" || clock.state == "CLONE_OR_BINDING_MISMATCH") throw IllegalStateException("FIX13_REBOOT_REQUIRES_FRESH_LEASE")
                    return Gate(true, "FIX13_SAME_LEASE_ALREADY_COMMITTED", leaseId, high, deadline, lastBoot)
                }
                if (issued + SERVER_TIME_BACKWARD_TOLERANCE_SECONDS < high) throw IllegalStateException("FIX13_SERVER_TIME_HIGH_WATER_ROLLBACK")
                if (issued + SERVER_TIME_BACKWARD_TOLERANCE_SECONDS < lastIssued) throw IllegalStateException("FIX13_LEASE_ISSUED_TIME_ROLLBACK")
            }
            // For a first lease the reported high-water mark is the lease's own issue time.
            Gate(true, "FIX13_LEASE_CONTINUITY_PREFLIGHT_OK", leaseId, existing?.optLong("trusted_server_high_water_epoch", issued) ?: issued, deadline, boot)
        } catch (error: Throwable) {
            Gate(false, sanitize(error.message ?: "FIX13_LEASE_PREFLIGHT_FAILED"))
        }
    }

    /**
     * Writes the continuity record for a lease. Unlike preflight, it does not compare the
     * payload's installation, key or window; it stores the descriptor's installation and key with
     * the payload's times as given.
     */
    fun commitVerifiedLease(context: Context, payload: JSONObject): Gate {
        return try {
            val app = context.applicationContext
            if (payload.optString("stage") != "R617-A5") return Gate(true, "FIX13_NON_OPERATIONAL_LEASE_IGNORED", payload.optString("lease_id"))
            requireFix13ServerContract(payload)
            val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(app)
            val database = PosOfflineSecureDatabaseR617A3.initialize(app)
            if (!database.ok) throw IllegalStateException("FIX13_SECURE_DB_${database.code}")
            val boot = PosOfflineClockGuardR617A3.bootCount(app)
            val issued = payload.optLong("issued_at_epoch", 0L)
            val deadline = payload.optLong("offline_deadline_epoch", 0L)
            val existing = readRecord(app)
            // A stored record bound to another installation, key or database makes the commit fail
            // instead of overwriting that record.
            existing?.let { assertBinding(it, descriptor.installationId, descriptor.publicKeyFingerprint, database.bindingHash) }
            // With no record the mark starts at 0, so max(high, issued) makes it the issue time.
            // Otherwise max keeps the mark from ever going down.
            val high = existing?.optLong("trusted_server_high_water_epoch", 0L) ?: 0L
            val record = JSONObject()
                .put("type", "YOREN_POS_OFFLINE_AUTHORITY_CONTINUITY")
                .put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
                .put("installation_id", descriptor.installationId)
                .put("device_key_fingerprint", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
                .put("secure_binding_hash", database.bindingHash.lowercase(Locale.ROOT))
                .put("last_lease_id", payload.optString("lease_id"))
                .put("last_request_uuid", payload.optString("request_uuid"))
                .put("last_lease_issued_epoch", issued)
                .put("last_lease_deadline_epoch", deadline)
                .put("trusted_server_high_water_epoch", max(high, issued))
                .put("accepted_boot_count", boot)
                .put("accepted_elapsed_ms", SystemClock.elapsedRealtime())
                .put("accepted_wall_ms_observational", System.currentTimeMillis())
                .put("max_offline_window_seconds", MAX_OFFLINE_WINDOW_SECONDS)
                .put("wall_clock_is_authority", false)
                .put("reboot_reanchor_same_lease_allowed", false)
                .put("clone_restore_authority_reuse_allowed", false)
            PosOfflineSecureDatabaseR617A3.putSecureJson(app, RECORD, record)
            PosOfflineSecureDatabaseR617A3.recordEvent(
                app, "FIX13_AUTHORITY_CONTINUITY_LEASE_COMMITTED",
                JSONObject().put("lease_id", payload.optString("lease_id")).put("issued_at_epoch", issued).put("deadline_epoch", deadline).put("boot_count", boot)
            )
            Gate(true, "FIX13_LEASE_CONTINUITY_COMMITTED", payload.optString("lease_id"), max(high, issued), deadline, boot)
        } catch (error: Throwable) {
            Gate(false, sanitize(error.message ?: "FIX13_LEASE_COMMIT_FAILED"))
        }
    }

    /**
     * Raises the stored high-water mark while the same lease, deadline and boot remain current.
     * Mismatches, non-positive inputs and every error are ignored without a result.
     */
    fun observeTrustedClock(context: Context, leaseId: String, estimatedServerEpoch: Long, deadlineEpoch: Long, bootCount: Int) {
        if (leaseId.isBlank() || estimatedServerEpoch <= 0L || deadlineEpoch <= 0L) return
        try {
            val app = context.applicationContext
            val existing = readRecord(app) ?: return
            if (existing.optString("last_lease_id") != leaseId) return
            if (existing.optLong("last_lease_deadline_epoch", 0L) != deadlineEpoch) return
            // A different boot count means the device has rebooted since acceptance, so no clock
            // reading from the new boot can advance the mark.
            if (existing.optInt("accepted_boot_count", -1) != bootCount) return
            val oldHigh = existing.optLong("trusted_server_high_water_epoch", 0L)
            // Persist the high-water mark only once it has advanced by more than the write step.
            if (estimatedServerEpoch <= oldHigh + HIGH_WATER_WRITE_STEP_SECONDS) return
            // The record is copied through its string form so that all other fields survive and
            // the object that was read is not changed.
            val updated = JSONObject(existing.toString())
                .put("trusted_server_high_water_epoch", estimatedServerEpoch)
                .put("high_water_elapsed_ms", SystemClock.elapsedRealtime())
                .put("high_water_wall_ms_observational", System.currentTimeMillis())
            PosOfflineSecureDatabaseR617A3.putSecureJson(app, RECORD, updated)
        } catch (_: Throwable) {
            // Best effort: a failed high-water update is ignored.
        }
    }

    /**
     * Decides whether offline authority is usable now. The stored record must match the device
     * binding, the boot of acceptance, and the clock guard's lease, deadline and trust state.
     */
    fun evaluate(context: Context, clock: PosOfflineClockGuardR617A3.Status): Gate {
        return try {
            val app = context.applicationContext
            // Here a missing or unreadable record is a failure, whereas in preflight it means a
            // first lease.
            val existing = readRecord(app) ?: throw IllegalStateException("FIX13_CONTINUITY_RECORD_MISSING")
            if (existing.optString("stage") != STAGE || existing.optInt("schema_version") != SCHEMA_VERSION) throw IllegalStateException("FIX13_CONTINUITY_RECORD_INVALID")
            val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(app)
            val database = PosOfflineSecureDatabaseR617A3.initialize(app)
            if (!database.ok) throw IllegalStateException("FIX13_SECURE_DB_${database.code}")
            assertBinding(existing, descriptor.installationId, descriptor.publicKeyFingerprint, database.bindingHash)
            val boot = PosOfflineClockGuardR617A3.bootCount(app)
            val acceptedBoot = existing.optInt("accepted_boot_count", -1)
            // The boot comparison is skipped when either count is negative, meaning unknown.
            if (boot >= 0 && acceptedBoot >= 0 && boot != acceptedBoot) throw IllegalStateException("FIX13_REBOOT_REVALIDATION_REQUIRED")
            if (!clock.trusted || clock.revalidationRequired || clock.estimatedServerEpoch <= 0L) throw IllegalStateException("FIX13_CLOCK_NOT_TRUSTED")
            val leaseId = existing.optString("last_lease_id")
            val issued = existing.optLong("last_lease_issued_epoch", 0L)
            val deadline = existing.optLong("last_lease_deadline_epoch", 0L)
            val high = existing.optLong("trusted_server_high_water_epoch", issued)
            if (clock.leaseId != leaseId || clock.offlineDeadlineEpoch != deadline) throw IllegalStateException("FIX13_CLOCK_LEASE_BINDING_MISMATCH")
            if (deadline <= issued || deadline - issued > MAX_OFFLINE_WINDOW_SECONDS) throw IllegalStateException("FIX13_WINDOW_EXCEEDS_120H")
            // The estimate may trail the mark by up to one second. For example, with high 5000, an
            // estimate of 4999 passes and 4998 fails.
            if (clock.estimatedServerEpoch + 1L < high) throw IllegalStateException("FIX13_MONOTONIC_HIGH_WATER_ROLLBACK")
            // Both conditions must hold. For example, with deadline 10000, an estimate of 9990 and
            // remainingSeconds 10 counts as active, while remainingSeconds 0 does not, whatever
            // the estimate.
            val active = clock.estimatedServerEpoch < deadline && clock.remainingSeconds in 1..MAX_OFFLINE_WINDOW_SECONDS
            if (!active) throw IllegalStateException("FIX13_OFFLINE_AUTHORITY_EXPIRED")
            // A passing check also records the newer server time, so evaluate can write to the
            // secure database.
            observeTrustedClock(app, leaseId, clock.estimatedServerEpoch, deadline, boot)
            // The reported mark includes the current estimate even when observeTrustedClock
            // skipped the write because of the step.
            Gate(true, "FIX13_5DAY_AUTHORITY_CONTINUITY_READY", leaseId, max(high, clock.estimatedServerEpoch), deadline, acceptedBoot)
        } catch (error: Throwable) {
            Gate(false, sanitize(error.message ?: "FIX13_CONTINUITY_GATE_FAILED"))
        }
    }

    /**
     * Runs the same checks as evaluate, including its possible high-water write. The boolean flags
     * below are constants and never depend on the gate.
     */
    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val clock = PosOfflineClockGuardR617A3.evaluate(app)
        val gate = evaluate(app, clock)
        return JSONObject()
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("continuity_ready", gate.ok)
            .put("continuity_code", gate.code)
            .put("lease_id", if (gate.leaseId.isBlank()) JSONObject.NULL else gate.leaseId)
            .put("trusted_server_high_water_epoch", gate.trustedHighWaterEpoch)
            .put("offline_deadline_epoch", gate.deadlineEpoch)
            .put("accepted_boot_count", gate.acceptedBootCount)
            .put("max_offline_seconds", MAX_OFFLINE_WINDOW_SECONDS)
            .put("wall_clock_can_extend_authority", false)
            .put("timezone_can_extend_authority", false)
            .put("same_lease_reanchor_after_reboot", false)
            .put("fresh_online_lease_required_after_reboot", true)
            .put("backup_restore_authority_reuse", false)
            .put("clone_authority_reuse", false)
            .put("reinstall_old_authority_reuse", false)
    }

    /**
     * The server must echo this object's stage, schema version, window length and each policy
     * flag. A missing flag reads as false and fails.
     */
    private fun requireFix13ServerContract(payload: JSONObject) {
        if (payload.optString("continuity_contract") != STAGE) throw IllegalStateException("FIX13_SERVER_CONTINUITY_CONTRACT_MISSING")
        if (payload.optInt("continuity_schema_version", 0) != SCHEMA_VERSION) throw IllegalStateException("FIX13_SERVER_CONTINUITY_SCHEMA_INVALID")
        if (payload.optLong("offline_window_max_seconds", 0L) != MAX_OFFLINE_WINDOW_SECONDS) throw IllegalStateException("FIX13_SERVER_WINDOW_INVALID")
        if (!payload.optBoolean("wall_clock_not_authority", false)) throw IllegalStateException("FIX13_SERVER_WALL_CLOCK_POLICY_INVALID")
        if (!payload.optBoolean("monotonic_same_boot_required", false)) throw IllegalStateException("FIX13_SERVER_MONOTONIC_POLICY_INVALID")
        if (!payload.optBoolean("reboot_never_extends_deadline", false)) throw IllegalStateException("FIX13_SERVER_REBOOT_POLICY_INVALID")
        if (!payload.optBoolean("stale_lease_reanchor_after_reboot_forbidden", false)) throw IllegalStateException("FIX13_SERVER_REANCHOR_POLICY_INVALID")
        if (!payload.optBoolean("fresh_online_challenge_required_after_reboot", false)) throw IllegalStateException("FIX13_SERVER_FRESH_CHALLENGE_POLICY_INVALID")
        if (!payload.optBoolean("clone_restore_requires_new_online_registration", false)) throw IllegalStateException("FIX13_SERVER_CLONE_POLICY_INVALID")
    }

    /**
     * Installation ids must match exactly, while the key and database hashes are compared without
     * regard to case.
     */
    private fun assertBinding(record: JSONObject, installationId: String, keyFingerprint: String, databaseBindingHash: String) {
        if (record.optString("installation_id") != installationId) throw IllegalStateException("FIX13_INSTALLATION_BINDING_MISMATCH")
        if (!record.optString("device_key_fingerprint").equals(keyFingerprint, ignoreCase = true)) throw IllegalStateException("FIX13_DEVICE_KEY_BINDING_MISMATCH")
        if (!record.optString("secure_binding_hash").equals(databaseBindingHash, ignoreCase = true)) throw IllegalStateException("FIX13_SECURE_DB_BINDING_MISMATCH")
    }

    private fun readRecord(context: Context): JSONObject? = try {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD)
    } catch (_: Throwable) { null }

    /**
     * Uppercases the message, turns each run of other characters into one underscore, trims edge
     * underscores and keeps 96 characters. For example, "FIX13_SECURE_DB_locked: x" becomes
     * "FIX13_SECURE_DB_LOCKED_X", and a message with no letters or digits becomes FIX13_FAILED.
     */
    private fun sanitize(value: String): String = Regex("[^A-Z0-9_]+").replace(value.uppercase(Locale.ROOT), "_").trim('_').take(96).ifBlank { "FIX13_FAILED" }
}
