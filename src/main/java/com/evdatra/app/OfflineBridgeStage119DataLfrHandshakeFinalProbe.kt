/*
 * Builds one candidate record from caller options, stores it locally through OfflineBridgeStore
 * under its SHA-256 hash, reads it back to check that the stored hash matches, records that
 * outcome with saveReadback, and returns a report JSON. Steps run in that order, because the
 * readback check needs the record already written. Every permission flag in both the candidate and
 * the report is a constant false, with blocked true, so options change only the candidate's
 * descriptive fields.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * STAGE 119 - FINAL_DATA_LFR_HANDSHAKE
 *
 * Proof LOCKED/OFF cho Data LFR handshake:
 * - map candidate (từ options) sang Data LFR policy only;
 * - sinh Data LFR final handshake proof và local readback evidence;
 * - khóa tất cả quyền release/delete/worker/mutation;
 * - chỉ dry-run/report-only.
 */
object OfflineBridgeStage119DataLfrHandshakeFinalProbe {
    private const val STAGE = 119
    private const val STAGE_NAME = "OFFLINE_STAGE119_DATA_LFR_HANDSHAKE_FINAL_LOCKED_OFF"
    private const val DATA_TYPE = "stage119_data_lfr_handshake_final"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank and malformed optionsJson all end up as an empty object, so each opt call
        // below falls back to its default; for example {"checksum_ok":false} changes only
        // checksum_ok and leaves record_type as sync_payload.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        val now = nowIso()

        val candidates = JSONArray()
        // Only record_type, record_id and the five boolean checks come from options; every other
        // key is a constant, so eligible stays false and blocked stays true whatever the caller
        // sends.
        val sourceCandidate = JSONObject()
            .put("record_type", options.optString("record_type", "sync_payload"))
            .put("record_id", options.optString("record_id", "stage119_device_candidate"))
            .put("app_receipt_ok", options.optBoolean("app_receipt_ok", true))
            .put("readback_ok", options.optBoolean("readback_ok", true))
            .put("checksum_ok", options.optBoolean("checksum_ok", true))
            .put("conflict_detected", options.optBoolean("conflict_detected", false))
            .put("pending_retry", options.optBoolean("pending_retry", false))
            .put("pre_eligible_by_receipt_readback_checksum", true)
            .put("data_lfr_bridge_mode", "READ_ONLY_PROOF")
            .put("data_lfr_policy_status", "BLOCKED")
            .put("eligible", false)
            .put("blocked", true)
            .put("reason", "LOCKED_OFF_NO_DATA_LFR_PURGE")
            .put("runtime_state", "LOCKED/OFF")
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("created_at_device", now)
        candidates.put(sourceCandidate)

        // The hashed string includes created_at_device, which has one-second resolution, so runs
        // in different seconds hash differently even with identical options.
        val payloadHash = sha256(sourceCandidate.toString())
        // The store key is the data type itself, not the candidate's record_id option, so every
        // run writes and reads the same record id.
        val recordId = DATA_TYPE
        store.putRecord(
            DATA_TYPE,
            recordId,
            "stage119_handshake_v1",
            payloadHash,
            sourceCandidate.toString(),
            "stage119_handshake_batch",
            now
        )
        val readback = store.readOfflineRecord(DATA_TYPE, recordId)
        // Readback counts as OK only when a record comes back and its payload_hash equals the hash
        // just written; a null result or any other hash gives false and the MISS label below.
        val readbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        // Built only from the record id and the payload hash, so the same payload always yields
        // the same readback key.
        val readbackHash = sha256("stage119_readback|$recordId|$payloadHash")
        store.saveReadback(
            readbackHash,
            DATA_TYPE,
            recordId,
            payloadHash,
            readbackOk,
            readbackOk,
            if (readbackOk) "LOCAL_STAGE119_DATA_LFR_HANDSHAKE_READBACK_OK" else "LOCAL_STAGE119_DATA_LFR_HANDSHAKE_READBACK_MISS",
            nowIso()
        )

        // Apart from the nested candidate, local_readback_ok is the only value in this report that
        // can vary between runs.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("runtime_state", "LOCKED/OFF")
            .put("data_lfr_bridge_mode", "READ_ONLY_PROOF")
            .put("candidate_ledger_connected", true)
            .put("admin_storage_policy_connected", true)
            .put("policy_confirmed", true)
            .put("candidate_count", 1)
            .put("candidate_proofs", candidates)
            .put("eligible", false)
            .put("blocked", true)
            .put("reason", "LOCKED_OFF_NO_DATA_LFR_PURGE")
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("local_readback_ok", readbackOk)
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads. The literal Z suffix is correct because the zone is set to UTC, and the output
     * stops at whole seconds.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters; a
        // byte of -1 formats as ff and a byte of 10 as 0a.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
