/*
 * Decides whether one account and device pair has a local archive ready to seal, writes a seal row
 * recording that decision, and returns the same figures as JSON. run checks its inputs and the
 * schema first. It then gathers counts through scalar and reads the newest health snapshot and
 * maintenance run. From these it derives a single ready flag, builds a report, inserts it into
 * native_archive_final_readiness_seals and wraps the outcome in a Result. latest reads the newest
 * such seal back for the same pair. Any exception inside run becomes a failed Result rather than
 * escaping.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

class NativeArchiveFinalReadiness(private val db: SQLiteDatabase) {
    /**
     * ok is true whenever the check ran and the seal was stored, even if the archive is blocked;
     * code then tells READY from BLOCKED. ok false carries only the error text, with empty data.
     */
    data class Result(val ok: Boolean, val code: String, val data: JSONObject = JSONObject(), val error: String = "")
    fun run(accountId: String, deviceId: String): Result {
        return try {
            // A blank id throws IllegalArgumentException, which the catch below turns into
            // FINAL_LOCAL_READINESS_FAILED with error "account_id_required".
            require(accountId.isNotBlank()) { "account_id_required" }
            require(deviceId.isNotBlank()) { "device_id_required" }
            // Runs before any count or write, so a schema mismatch ends the call with no seal row
            // written.
            NativeArchiveSchema.verifyOrThrow(db,NativeArchiveSchema.FINAL_INTEGRATION_DB_VERSION)
            // Reported in the seal only; the ready decision below does not use it.
            val tableCount = scalar("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name LIKE 'native_archive_%'")
            // Any enabled row for either gate key blocks readiness.
            val dangerGateCount = scalar("SELECT COUNT(*) FROM native_archive_feature_gates WHERE gate_key IN ('proof_retention_enabled','server_delete_enabled') AND enabled<>0")
            // CORRUPT records also fail the COMPLETE_VERIFIED test, so one corrupt record gives
            // incomplete=1 and corrupt=1. Rows whose integrity_state is NULL are not counted,
            // because the comparison yields NULL.
            val incomplete = scalar("SELECT COUNT(*) FROM native_archive_records WHERE account_id=? AND device_id=? AND local_deleted_at IS NULL AND integrity_state<>'COMPLETE_VERIFIED'", accountId, deviceId)
            val corrupt = scalar("SELECT COUNT(*) FROM native_archive_records WHERE account_id=? AND device_id=? AND local_deleted_at IS NULL AND integrity_state='CORRUPT'", accountId, deviceId)
            // The join to records scopes events to this account and device; events are counted per
            // joined row.
            val unresolvedIntegrity = scalar("SELECT COUNT(*) FROM native_archive_integrity_events e JOIN native_archive_records r ON r.record_key=e.record_key WHERE r.account_id=? AND r.device_id=? AND e.resolved_at IS NULL", accountId, deviceId)
            val openRecovery = scalar("SELECT COUNT(*) FROM native_archive_recovery_index x JOIN native_archive_records r ON r.record_key=x.record_key WHERE r.account_id=? AND r.device_id=? AND x.resolved_at IS NULL", accountId, deviceId)
            // Both lookups fall back to values that do not block: "NOT_RUN" and Health(0, 0,
            // "UNKNOWN") when no rows exist.
            val maintenanceState = latestMaintenance(accountId, deviceId)
            val health = latestHealth(accountId, deviceId)
            // Every condition must hold. Storage blocks only when it is exactly "CRITICAL", so
            // "UNKNOWN" passes. Maintenance blocks only when it is "RUNNING", so "NOT_RUN" passes.
            val ready = dangerGateCount == 0 && incomplete == 0 && corrupt == 0 && unresolvedIntegrity == 0 && openRecovery == 0 && health.orphan == 0 && health.temporary == 0 && health.storage != "CRITICAL" && maintenanceState != "RUNNING"
            val state = if (ready) "READY_LOCAL_ARCHIVE" else "BLOCKED_LOCAL_ARCHIVE"
            val createdAt = now()
            // sealId and createdAt are made once, so the stored row and the returned JSON share
            // them.
            val sealId = UUID.randomUUID().toString()
            val report = JSONObject()
                .put("release", "LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A10_FINAL_CUMULATIVE_INTEGRATION_R1")
                .put("version", "v20260716_native_offline_archive_stage_a10_final_cumulative_integration_r1")
                .put("account_id", accountId)
                .put("device_id", deviceId)
                .put("required_table_count", tableCount)
                .put("missing_table_count", 0)
                .put("danger_gate_count", dangerGateCount)
                .put("incomplete_count", incomplete)
                .put("corrupt_count", corrupt)
                .put("unresolved_integrity_count", unresolvedIntegrity)
                .put("open_recovery_count", openRecovery)
                .put("orphan_file_count", health.orphan)
                .put("temporary_file_count", health.temporary)
                .put("storage_state", health.storage)
                .put("maintenance_state", maintenanceState)
                .put("readiness_state", state)
                .put("retention_eligible", false)
                .put("server_delete_allowed", false)
                .put("server_mutation", false)
            // Mirrors the report column by column. The flags are stored as integer 0, which
            // latest() turns back into booleans with == 1.
            val values = ContentValues().apply {
                put("seal_id", sealId); put("account_id", accountId); put("device_id", deviceId)
                put("app_version_code", 689); put("db_version", NativeArchiveStageA10.DB_VERSION); put("schema_version", NativeArchiveStageA10.SCHEMA_VERSION)
                put("required_table_count", tableCount); put("missing_table_count", 0); put("danger_gate_count", dangerGateCount)
                put("incomplete_count", incomplete); put("corrupt_count", corrupt); put("unresolved_integrity_count", unresolvedIntegrity)
                put("open_recovery_count", openRecovery); put("orphan_file_count", health.orphan); put("temporary_file_count", health.temporary)
                put("storage_state", health.storage); put("maintenance_state", maintenanceState); put("readiness_state", state)
                put("report_json", report.toString()); put("created_at", createdAt); put("retention_eligible", 0); put("server_delete_allowed", 0); put("server_mutation", 0)
            }
            // insert returns -1 on failure; check then throws IllegalStateException, which is
            // caught below and reported as FAILED.
            check(db.insert("native_archive_final_readiness_seals", null, values) != -1L) { "a10_readiness_write_failed" }
            val code = if (ready) "FINAL_LOCAL_READINESS_READY" else "FINAL_LOCAL_READINESS_BLOCKED"
            // seal_id and created_at are added only after report_json was serialized, so the
            // stored report_json lacks both keys.
            Result(true, code, report.put("seal_id", sealId).put("created_at", createdAt))
        } catch (error: Throwable) {
            // Exceptions with a null message fall back to "a10_readiness_failed".
            Result(false, "FINAL_LOCAL_READINESS_FAILED", error = error.message ?: "a10_readiness_failed")
        }
    }

    /**
     * Returns null when the pair has no seal. created_at is text from now(), and its fixed-width
     * UTC format makes the text ordering chronological. The getter indexes below follow the SELECT
     * column order.
     */
    fun latest(accountId: String, deviceId: String): JSONObject? = db.rawQuery(
        "SELECT seal_id,readiness_state,required_table_count,incomplete_count,corrupt_count,unresolved_integrity_count,open_recovery_count,orphan_file_count,temporary_file_count,storage_state,maintenance_state,created_at,retention_eligible,server_delete_allowed,server_mutation FROM native_archive_final_readiness_seals WHERE account_id=? AND device_id=? ORDER BY created_at DESC LIMIT 1",
        arrayOf(accountId, deviceId),
    ).use { cursor ->
        if (!cursor.moveToFirst()) null else JSONObject()
            .put("seal_id", cursor.getString(0))
            .put("readiness_state", cursor.getString(1))
            .put("required_table_count", cursor.getInt(2))
            .put("incomplete_count", cursor.getInt(3))
            .put("corrupt_count", cursor.getInt(4))
            .put("unresolved_integrity_count", cursor.getInt(5))
            .put("open_recovery_count", cursor.getInt(6))
            .put("orphan_file_count", cursor.getInt(7))
            .put("temporary_file_count", cursor.getInt(8))
            .put("storage_state", cursor.getString(9))
            .put("maintenance_state", cursor.getString(10))
            .put("created_at", cursor.getString(11))
            .put("retention_eligible", cursor.getInt(12) == 1)
            .put("server_delete_allowed", cursor.getInt(13) == 1)
            .put("server_mutation", cursor.getInt(14) == 1)
    }
    private data class Health(val orphan: Int, val temporary: Int, val storage: String)
    /**
     * Takes only the newest snapshot by captured_at; older snapshots are ignored.
     */
    private fun latestHealth(accountId: String, deviceId: String): Health = db.rawQuery(
        "SELECT orphan_file_count,temporary_file_count,storage_state FROM native_archive_health_snapshots WHERE account_id=? AND device_id=? ORDER BY captured_at DESC LIMIT 1",
        arrayOf(accountId, deviceId),
    ).use { cursor -> if (cursor.moveToFirst()) Health(cursor.getInt(0), cursor.getInt(1), cursor.getString(2)) else Health(0, 0, "UNKNOWN") }

    /**
     * Returns the state of the most recently started run, whatever that state is.
     */
    private fun latestMaintenance(accountId: String, deviceId: String): String = db.rawQuery(
        "SELECT state FROM native_archive_maintenance_runs WHERE account_id=? AND device_id=? ORDER BY started_at DESC LIMIT 1",
        arrayOf(accountId, deviceId),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "NOT_RUN" }

    /**
     * COUNT(*) always yields one row, so the 0 fallback applies only when a query returns nothing.
     * The args are bound as parameters in the order given.
     */
    private fun scalar(sql: String, vararg args: String): Int = db.rawQuery(sql, args).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    /**
     * Creates a new formatter on each call rather than sharing one; the output is UTC to the
     * millisecond with a literal Z.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
