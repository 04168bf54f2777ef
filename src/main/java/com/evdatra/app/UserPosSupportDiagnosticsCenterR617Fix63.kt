/*
 * Builds a redacted support diagnostics snapshot for one user by polling several local subsystems,
 * and can seal that snapshot as a hash-checked record in the encrypted local store. snapshot reads
 * the verified offline payload, policy status, sync and conflict projections, secure database
 * state, backup isolation and device identity, turns each into a Check, and folds the check states
 * into READY, ATTENTION or BLOCKED. sealSnapshot reruns snapshot, hashes the serialized redacted
 * JSON, writes the record under one key and reads it back through latestProof. latestProof also
 * feeds the latest_* fields of every snapshot.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object UserPosSupportDiagnosticsCenterR617Fix63 {
    const val STAGE = "R617-FIX63"
    const val RELEASE = "YOREN_APP_POS_SUPPORT_DIAGNOSTICS_CENTER_R617_FIX63"
    const val CONTRACT = "yoren.pos.support_diagnostics_center.fix63.v1"
    /**
     * The one key that sealSnapshot writes and latestProof reads.
     */
    private const val LATEST_KEY = "fix63.support.latest"

    /**
     * In this file state is one of OK, BLOCKED or ATTENTION; check() limits value to 180
     * characters, but the two direct constructions in snapshot do not go through check().
     */
    data class Check(val section: String, val key: String, val state: String, val code: String, val value: String) {
        fun toJson(): JSONObject = JSONObject().put("section", section).put("key", key).put("state", state).put("code", code).put("value", value)
    }

    data class Snapshot(
        val ok: Boolean,
        val code: String,
        val overallState: String,
        val policyReady: Boolean,
        val scopeBindingSha256: String,
        val single: Boolean,
        val batch: Boolean,
        val automatic: Boolean,
        val killSwitch: Boolean,
        val pending: Int,
        val sending: Int,
        val acked: Int,
        val retry: Int,
        val lostAck: Int,
        val conflicts: Int,
        val permanentFail: Int,
        val latestProof: LatestProof?,
        val checks: List<Check>
    ) {
        fun toJson(): JSONObject = redactedJson()
        /**
         * The boundary flags below are fixed literals, not derived from the data; latest_* fall
         * back to an empty string and 0 when latestProof finds no valid sealed record.
         */
        fun redactedJson(): JSONObject = JSONObject()
            .put("ok", ok)
            .put("code", code)
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("contract", CONTRACT)
            .put("overall_state", overallState)
            .put("policy_ready", policyReady)
            .put("scope_binding_sha256", scopeBindingSha256)
            .put("single_enabled", single)
            .put("batch_enabled", batch)
            .put("automatic_enabled", automatic)
            .put("auto_kill_switch_on", killSwitch)
            .put("pending", pending)
            .put("sending", sending)
            .put("acked", acked)
            .put("retry", retry)
            .put("lost_ack", lostAck)
            .put("conflicts", conflicts)
            .put("permanent_fail", permanentFail)
            .put("latest_snapshot_sha256", latestProof?.snapshotSha256.orEmpty())
            .put("latest_snapshot_sealed_at_ms", latestProof?.sealedAtMs ?: 0L)
            .put("checks", JSONArray().apply { checks.forEach { put(it.toJson()) } })
            .put("contains_business_payload", false)
            .put("contains_pii", false)
            .put("contains_raw_identifier", false)
            .put("export_enabled", false)
            .put("share_enabled", false)
            .put("server_upload_enabled", false)
            .put("remote_support_command_enabled", false)
            .put("runtime_business_authority", false)
            .put("local_data_core_runtime_authority", true)
            .put("device_archive_runtime_authority", false)
            .put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY")
    }

    data class LatestProof(val snapshotSha256: String, val sealedAtMs: Long, val checkCount: Int)
    data class SealResult(val ok: Boolean, val code: String, val snapshotSha256: String = "", val sealedAtMs: Long = 0L)

    /**
     * A non-positive userId throws from require rather than returning a failed Snapshot. With no
     * verified payload, store and sale point stay 0 and the policy falls back to a not-ready
     * status.
     */
    fun snapshot(context: Context, userId: Long): Snapshot {
        require(userId > 0) { "FIX63_USER_INVALID" }
        val app = context.applicationContext
        val verifiedPayload = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
        val storeId = verifiedPayload?.optLong("store_id") ?: 0L
        val salePointId = verifiedPayload?.optLong("sale_point_id") ?: 0L
        val policy = verifiedPayload?.let { UserPosSupportDiagnosticsPolicyR617Fix63.status(app, userId, storeId, salePointId) }
            ?: UserPosSupportDiagnosticsPolicyR617Fix63.Status(false, "FIX63_A5_PAYLOAD_REQUIRED")
        val sync = runCatching { UserPosSyncCenterR617Fix61.snapshot(app, userId, 500) }.getOrNull()
        val conflict = runCatching { UserPosConflictResolutionCenterR617Fix62.snapshot(app, userId) }.getOrNull()
        val secure = runCatching { PosOfflineSecureDatabaseR617A3.snapshot(app) }.getOrElse { JSONObject().put("local_db_ready", false).put("local_db_state", "FIX63_SECURE_SNAPSHOT_FAILED") }
        val isolation = BackupDeviceTransferIsolationB32.snapshot()
        val identity = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
        /**
         * Binds user, store, sale point and installation id into one digest; it is blank when the
         * payload or identity is missing, and a blank value fails the 64-hex regex below, so the
         * scope check is BLOCKED.
         */
        val scopeHash = if (verifiedPayload == null || identity == null) "" else sha256("FIX63_SCOPE|$userId|$storeId|$salePointId|${identity.installationId}")
        /**
         * Only one gate combination passes: single on, batch off, automatic off and kill switch
         * on; a null sync projection always fails.
         */
        val gatesExact = sync != null && sync.single && !sync.batch && !sync.automatic && sync.killSwitch
        val checks = mutableListOf<Check>()
        checks += check("AUTHORITY", "fix63_policy", policy.ready, policy.code, if (policy.ready) "SIGNED_ATOMIC" else "FAIL_CLOSED")
        checks += check("AUTHORITY", "device_scope_binding", scopeHash.matches(Regex("[0-9a-f]{64}")), if (scopeHash.isNotBlank()) "FIX63_SCOPE_HASH_READY" else "FIX63_SCOPE_HASH_MISSING", scopeHash.ifBlank { "UNAVAILABLE" })
        /**
         * A lookup failure yields -1, and only exactly 1 passes; for example, 2 records give
         * BLOCKED with count=2, while -1 is shown as count=0.
         */
        val policyRecords = runCatching { UserLocalDataCoreR617Fix18.activeRecordCount(app, userId, "pos_support_diagnostics_policy") }.getOrDefault(-1L)
        checks += check("LOCAL_DATA_CORE", "fix63_policy_record", policyRecords == 1L, if (policyRecords == 1L) "FIX63_EXACT_POLICY_RECORD" else "FIX63_POLICY_RECORD_COUNT_INVALID", "count=${policyRecords.coerceAtLeast(0L)}")
        checks += check("SECURE_STORAGE", "encrypted_store", secure.optBoolean("local_db_ready"), secure.optString("local_db_state", "FIX63_SECURE_STORE_NOT_READY"), "records=${secure.optLong("record_count", 0L).coerceAtLeast(0L)};events=${secure.optLong("event_count", 0L).coerceAtLeast(0L)}")
        /**
         * When sync is null the kill switch is reported ON, because null != false.
         */
        checks += check("AUTHORITY", "production_gates", gatesExact, if (gatesExact) "FIX63_BASELINE_GATES_EXACT" else "FIX63_BASELINE_GATES_NOT_EXACT", "single=${bool(sync?.single == true)};batch=${bool(sync?.batch == true)};auto=${bool(sync?.automatic == true)};kill=${bool(sync?.killSwitch != false)}")
        checks += check("SYNC_QUEUE", "queue_projection", sync?.ok == true, sync?.code ?: "FIX63_SYNC_PROJECTION_UNAVAILABLE", "pending=${sync?.pending ?: 0};sending=${sync?.sending ?: 0};acked=${sync?.acked ?: 0};retry=${sync?.retry ?: 0}")
        val lostAck = sync?.lostAck ?: 0
        // Lost acks and conflicts need attention but never block the snapshot.
        checks += Check("SYNC_QUEUE", "lost_ack", if (lostAck == 0) "OK" else "ATTENTION", if (lostAck == 0) "FIX63_NO_LOST_ACK" else "FIX63_LOST_ACK_RECONCILIATION_REQUIRED", "count=$lostAck")
        /**
         * Prefers the conflict projection's case count, then the sync projection's conflict field,
         * then 0.
         */
        val conflictCount = conflict?.cases?.size ?: sync?.conflict ?: 0
        checks += Check("CONFLICTS", "resolution_review", if (conflictCount == 0 && (sync?.permanentFail ?: 0) == 0) "OK" else "ATTENTION", safe(conflict?.code ?: "FIX63_CONFLICT_PROJECTION_UNAVAILABLE"), "conflicts=$conflictCount;permanent_fail=${sync?.permanentFail ?: 0}")
        /**
         * optBoolean defaults to true, so a missing flag counts as allowed and fails isolation.
         */
        val archiveDeviceIsolated = !isolation.optBoolean("allow_backup", true) && !isolation.optBoolean("cloud_backup_allowed", true) && !isolation.optBoolean("device_transfer_allowed", true) && !isolation.optBoolean("device_identity_clone_allowed", true)
        checks += check("BACKUP_MIGRATION", "runtime_isolation", archiveDeviceIsolated, if (archiveDeviceIsolated) "FIX63_RUNTIME_DATA_DEVICE_BOUND" else "FIX63_RUNTIME_ISOLATION_INVALID", "archive_runtime_authority=false;backup_runtime_authority=false")
        /**
         * Out-of-range or missing limits fall back to 32. Nine checks are built above, so a limit
         * of 8 drops runtime_isolation and any limit of 9 or more keeps all of them.
         */
        val maxChecks = policy.maxChecks.takeIf { it in 8..32 } ?: 32
        val boundedChecks = checks.take(maxChecks)
        /**
         * BLOCKED takes precedence over ATTENTION, so a single blocked check hides any attention
         * states.
         */
        val state = when {
            boundedChecks.any { it.state == "BLOCKED" } -> "BLOCKED"
            boundedChecks.any { it.state == "ATTENTION" } -> "ATTENTION"
            else -> "READY"
        }
        /**
         * ATTENTION still counts as ok; only a not-ready policy or a BLOCKED state clears it.
         */
        val ok = policy.ready && state != "BLOCKED"
        /**
         * The code follows the same precedence: a not-ready policy reports its own code before any
         * state-based code.
         */
        return Snapshot(ok, safe(if (!policy.ready) policy.code else if (state == "BLOCKED") "FIX63_SUPPORT_DIAGNOSTICS_BLOCKED" else if (state == "ATTENTION") "FIX63_SUPPORT_DIAGNOSTICS_ATTENTION" else "FIX63_SUPPORT_DIAGNOSTICS_READY"), state, policy.ready, scopeHash, sync?.single == true, sync?.batch == true, sync?.automatic == true, sync?.killSwitch != false, sync?.pending ?: 0, sync?.sending ?: 0, sync?.acked ?: 0, sync?.retry ?: 0, lostAck, conflictCount, sync?.permanentFail ?: 0, latestProof(app), boundedChecks)
    }

    /**
     * Synchronized on the object, so concurrent seals in one process run one at a time.
     */
    @Synchronized
    fun sealSnapshot(context: Context, userId: Long): SealResult = runCatching {
        val app = context.applicationContext
        val snapshot = snapshot(app, userId)
        // Thrown messages become the SealResult code through the getOrElse below.
        if (!snapshot.policyReady) throw IllegalStateException("FIX63_POLICY_NOT_READY")
        // With nine checks built and the limit clamped to 8..32, the count here is 8 or 9.
        if (snapshot.checks.size !in 8..32) throw IllegalStateException("FIX63_CHECK_COUNT_INVALID")
        // Clears the previous seal's fields so that the new hash does not depend on whatever was
        // sealed last, then marks the payload as a sealed snapshot.
        val payload = snapshot.redactedJson()
            .put("latest_snapshot_sha256", "")
            .put("latest_snapshot_sealed_at_ms", 0L)
            .put("sealed_snapshot", true)
            .put("snapshot_state", "SEALED_SUPPORT_SNAPSHOT")
        // Defaults of true make a missing flag fail this assertion instead of passing it.
        if (payload.optBoolean("contains_business_payload", true) || payload.optBoolean("contains_pii", true) || payload.optBoolean("contains_raw_identifier", true)) throw IllegalStateException("FIX63_REDACTION_ASSERTION_FAILED")
        val serialized = payload.toString()
        val snapshotHash = sha256(serialized)
        // The raw support id is stored only inside the encrypted record; the event log receives
        // just its hash.
        val supportId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val sealedAt = System.currentTimeMillis()
        val record = JSONObject()
            .put("type", "YOREN_FIX63_ENCRYPTED_LOCAL_SUPPORT_SNAPSHOT")
            .put("stage", STAGE)
            .put("state", "SEALED_SUPPORT_SNAPSHOT")
            .put("support_id", supportId)
            .put("snapshot_json", serialized)
            .put("snapshot_sha256", snapshotHash)
            .put("check_count", snapshot.checks.size)
            .put("sealed_at_ms", sealedAt)
            .put("encrypted_device_local_only", true)
            .put("contains_business_payload", false)
            .put("contains_pii", false)
            .put("contains_raw_identifier", false)
            .put("export_enabled", false)
            .put("server_upload_enabled", false)
            .put("runtime_business_authority", false)
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, LATEST_KEY, record)
        // Reads back through the same validation that snapshot uses, so a write that cannot be
        // verified is reported as a failure rather than as sealed.
        val reopened = latestProof(app) ?: throw IllegalStateException("FIX63_SNAPSHOT_READBACK_FAILED")
        if (reopened.snapshotSha256 != snapshotHash || reopened.sealedAtMs != sealedAt || reopened.checkCount != snapshot.checks.size) throw IllegalStateException("FIX63_SNAPSHOT_READBACK_MISMATCH")
        // Logged only after the readback matches, so the event is never recorded for a record that
        // failed verification.
        PosOfflineSecureDatabaseR617A3.recordEvent(app, "FIX63_SUPPORT_SNAPSHOT_SEALED", JSONObject().put("support_id_sha256", sha256(supportId)).put("snapshot_sha256", snapshotHash).put("check_count", snapshot.checks.size).put("contains_business_payload", false).put("contains_pii", false))
        SealResult(true, "FIX63_SUPPORT_SNAPSHOT_SEALED", snapshotHash, sealedAt)
    }.getOrElse { SealResult(false, safe(it.message ?: "FIX63_SUPPORT_SNAPSHOT_FAILED")) }

    // Reads back the sealed record and verifies its boundary flags and hash; any mismatch yields null.
    private fun latestProof(context: Context): LatestProof? = runCatching {
        // The return leaves latestProof itself, because runCatching is inline.
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context, LATEST_KEY) ?: return null
        require(record.optString("type") == "YOREN_FIX63_ENCRYPTED_LOCAL_SUPPORT_SNAPSHOT" && record.optString("stage") == STAGE && record.optString("state") == "SEALED_SUPPORT_SNAPSHOT")
        require(record.optBoolean("encrypted_device_local_only") && !record.optBoolean("contains_business_payload", true) && !record.optBoolean("contains_pii", true) && !record.optBoolean("contains_raw_identifier", true))
        require(!record.optBoolean("export_enabled", true) && !record.optBoolean("server_upload_enabled", true) && !record.optBoolean("runtime_business_authority", true))
        val json = record.optString("snapshot_json")
        val expected = record.optString("snapshot_sha256").lowercase(Locale.ROOT)
        // The stored JSON must rehash to the stored digest, so any edit to snapshot_json makes the
        // proof null.
        require(json.isNotBlank() && expected.matches(Regex("[0-9a-f]{64}")) && sha256(json) == expected)
        val checks = JSONObject(json)
        require(checks.optString("stage") == STAGE && checks.optBoolean("sealed_snapshot") && !checks.optBoolean("contains_business_payload", true) && !checks.optBoolean("contains_pii", true) && !checks.optBoolean("contains_raw_identifier", true))
        LatestProof(expected, record.optLong("sealed_at_ms"), record.optInt("check_count"))
    }.getOrNull()

    /**
     * Maps a boolean to OK or BLOCKED only; ATTENTION is never produced here.
     */
    private fun check(section: String, key: String, ok: Boolean, code: String, value: String): Check = Check(section, key, if (ok) "OK" else "BLOCKED", safe(code), value.take(180))
    private fun bool(value: Boolean): String = if (value) "ON" else "OFF"
    /**
     * Produces 64 lowercase hex characters, which matches the regex used for scope and snapshot
     * hashes.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    /**
     * Uppercases, then replaces every character outside A-Z, 0-9 and underscore, trims edge
     * underscores and caps the result at 120 characters. For example, sync-ok.v2 becomes
     * SYNC_OK_V2, while -- becomes empty and falls back to the default code.
     */
    private fun safe(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120).ifBlank { "FIX63_SUPPORT_DIAGNOSTICS_FAILED" }
}
