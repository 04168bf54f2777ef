/*
 * Runs a one-shot smoke test of the local offline store. It builds a small JSON row, hashes its
 * text with SHA-256, writes it under a test data type, reads it back and compares hashes. It then
 * checks the store's status flags. The returned JSON combines those check results with fixed flags
 * and embeds the store's full status object.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

object OfflineBridgeStage67Probe {
    const val STAGE = 67
    const val STAGE_NAME = "OFFLINE_STAGE67_APP_RUNTIME_BOOT_SMOKE_TEST"
    /**
     * Every smoke-test row is written and read back under this data type.
     */
    private const val TEST_DATA_TYPE = "__stage67_runtime_boot_smoke__"

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun run(context: Context): JSONObject {
        val app = context.applicationContext
        val store = OfflineBridgeStore(app)
        val startedAt = nowIso()
        // Both ids use separate currentTimeMillis calls, so they may differ by a millisecond, and
        // two runs in the same millisecond produce the same record id.
        val recordId = "stage67_smoke_${System.currentTimeMillis()}"
        val syncBatchId = "stage67_runtime_boot_smoke_${System.currentTimeMillis()}"
        val row = JSONObject().apply {
            put("stage", STAGE)
            put("stage_name", STAGE_NAME)
            put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("db_version", 80)
            put("dry_run_only", true)
            put("actual_delete", false)
            put("server_call_performed", false)
            put("created_at_device", startedAt)
        }
        // The row is serialized once and that exact string is both stored and hashed, so the
        // readback comparison checks the same text.
        val payloadJson = row.toString()
        val payloadHash = sha256(payloadJson)
        store.putRecord(
            TEST_DATA_TYPE,
            recordId,
            "stage67-runtime-smoke-r1",
            payloadHash,
            payloadJson,
            syncBatchId,
            startedAt
        )
        // Readback and status are taken only after putRecord, so they reflect this write.
        val readback = store.readOfflineRecord(TEST_DATA_TYPE, recordId)
        val status = store.statusJson()
        // optString yields an empty string for a missing key, which never equals a 64-character
        // hex hash, so a missing hash counts as failure.
        val localWriteOk = readback != null && readback.optString("payload_hash") == payloadHash
        // The defaults make a missing dry_run_only fail the check, while a missing actual_delete
        // passes it.
        val runtimeFlagsOk = status.optBoolean("dry_run_only", false) && !status.optBoolean("actual_delete", false)
        val ok = localWriteOk && runtimeFlagsOk
        return JSONObject().apply {
            put("ok", ok)
            put("stage", STAGE)
            put("stage_name", STAGE_NAME)
            put("app_version", "689.0-driver-native-presence-r1")
            put("app_version_code", 689)
            put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("local_db_name", "lk24h_offline_bridge_v22.db")
            put("local_db_version", 80)
            put("local_db_open_ok", true)
            put("local_write_ok", localWriteOk)
            // This only checks that a record came back, not that its hash matched.
            put("local_readback_ok", readback != null)
            // Reuses localWriteOk, so it is true only when the record exists and its stored hash
            // equals the computed one.
            put("payload_hash_match", localWriteOk)
            put("status_json_ok", status.optBoolean("ok", false))
            put("webview_bridge_probe_available", true)
            put("server_call_performed", false)
            put("server_delete_called", false)
            put("actual_delete", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("production_release_allowed", false)
            put("dry_run_only", true)
            put("report_only", true)
            put("runtime_state", "LOCKED/OFF")
            put("record_id", recordId)
            put("payload_hash", payloadHash)
            put("sync_batch_id", syncBatchId)
            put("status", status)
            put("finished_at_device", nowIso())
        }
    }

    private fun nowIso(): String {
        // A new formatter is built per call. It gives millisecond precision in UTC with a literal
        // Z suffix.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits (a byte of -1 gives "ff"), so the 32-byte
        // digest yields a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
