/*
 * Writes one fixed-flag report record for a run into the local offline store, reads it back to
 * confirm its hash, and logs a readback entry and a proof receipt keyed to that hash. It can then
 * POST the same data to a server preflight endpoint and returns a summary object. The run key,
 * record id, sync batch id and payload hash tie every stored row and JSON object to one run. The
 * local write must come before the readback check, and the readback result feeds the proof, the
 * receipt and the final `ok`.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Keeps no mutable state, so each call to `run` is independent and only the constants are shared.
 */
object OfflineBridgeStage97FinalOwnerReviewReadbackProbe {

    private const val STAGE = 97
    private const val STAGE_NAME = "OFFLINE_STAGE97_FINAL_OWNER_REVIEW_READBACK_NO_OWNER_GO"
    private const val ENDPOINT = "/api/offline/stage97_final_owner_review_readback_no_owner_go.php"
    private const val PREFLIGHT_SCOPE = "FINAL_OWNER_REVIEW_READBACK_REPORT_ONLY_NO_OWNER_GO"

    /**
     * The result's `ok` needs a matching local readback, and it needs a server `ok` only when the
     * caller sets `network_required_for_ok`; every other flag in the returned and stored objects
     * is a constant.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options JSON all become an empty object, so every option falls
        // back to its default instead of throwing.
        val opts = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())

        val stamp = System.currentTimeMillis()
        // The first eight characters of a random UUID are its first hex group, so the suffix never
        // contains a hyphen.
        val suffix = UUID.randomUUID().toString().take(8)
        // Gives a key of the form `stage97_<millis>_<8 hex chars>`, which makes the default record
        // id and batch id differ on every call.
        val runKey = "stage${STAGE}_${stamp}_${suffix}"
        val dataType = opts.optString("data_type", "stage97_final_owner_review_readback_no_owner_go")
        // A caller-supplied `record_id` replaces the run-unique default, so repeated runs with the
        // same option target the same record key in the store.
        val recordId = opts.optString("record_id", "stage97_final_owner_review_readback_no_owner_go_$runKey")
        val syncBatchId = opts.optString("sync_batch_id", "stage${STAGE}_batch_$runKey")
        // The network check runs unless the caller disables it, but by default its result does not
        // affect `ok`.
        val performNetworkCheck = opts.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = opts.optBoolean("network_required_for_ok", false)
        // This single timestamp is shared by the snapshot, the record payload and the stored row,
        // while later steps call `nowIso()` again and may get slightly later times.
        val now = nowIso()

        // The snapshot is nested both in the stored record and in the request sent to the server.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("owner_review_readback_status", "FINAL_OWNER_REVIEW_READBACK_RECORDED_REPORT_ONLY_NO_OWNER_GO")
            .put("app_version_code", 417)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage97_final_owner_review_readback_no_owner_go", true)
            .put("owner_review_readback_ready", false)
            .put("owner_review_readback_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        // Only the id, run key, batch id, snapshot timestamp and `created_at_device` vary between
        // runs, and every permission and execution flag is a fixed literal.
        val recordPayload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("owner_review_readback_ready", false)
            .put("owner_review_readback_recorded", true)
            .put("device_first_required", true)
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("server_storage_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("dual_control_satisfied", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", now)

        val payloadText = recordPayload.toString()
        // The hash covers the exact serialized text, and it is the value the readback compares
        // against.
        val payloadHash = sha256(payloadText)
        store.putRecord(dataType, recordId, "stage97_final_owner_review_readback_no_owner_go_v1", payloadHash, recordPayload.toString(), syncBatchId, now)

        // The record is read back by the same data type and id it was just written under.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        // Readback passes only when a row is found and its stored `payload_hash` equals the fresh
        // hash, and a null row counts as a miss.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // The readback key depends only on the record id, hash and batch id, so two runs with the
        // same three inputs produce the same key.
        val readbackKey = sha256("stage97_readback|$recordId|$payloadHash|$syncBatchId")
        // The status text is picked from the same boolean that is passed to the store, so an `OK`
        // status always matches a passing readback.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_STAGE97_FINAL_OWNER_REVIEW_READBACK_OK" else "LOCAL_STAGE97_FINAL_OWNER_REVIEW_READBACK_MISS", nowIso())

        // The proof carries the hash and the readback outcome so the server request can report
        // what was verified locally.
        val proofPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("owner_review_readback_ready", false)
            .put("owner_review_readback_recorded", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("proof_created_at", nowIso())

        // Like the readback key, the receipt id is deterministic, for example the same record id,
        // hash and batch id always give the same 64-character hex id.
        val receiptId = sha256("stage97_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptId,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proofPayload.toString(),
            "LOCAL_STAGE97_FINAL_OWNER_REVIEW_READBACK_PROOF_READY_NO_OWNER_GO",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_STAGE97_FINAL_OWNER_REVIEW_READBACK_VERIFIED_NO_OWNER_GO" else "LOCAL_STAGE97_FINAL_OWNER_REVIEW_READBACK_MISS",
            null
        )

        // Bundles the snapshot and the proof with the same fixed flags as the stored record, so
        // the server sees both the local verification and the locked state.
        val requestPayload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("proof", proofPayload)
            .put("owner_review_readback_ready", false)
            .put("owner_review_readback_recorded", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("dual_control_satisfied", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")

        // With the check disabled, a local object with `skipped` true and `ok` false is returned,
        // so `serverOk` becomes false without any network call.
        val serverPreflight = if (performNetworkCheck) postPreflight(ENDPOINT, requestPayload) else JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .put("endpoint", ENDPOINT)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("owner_review_readback_recorded", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        val serverOk = serverPreflight.optBoolean("ok", false)
        // For example, a passing readback with the check skipped gives `ok` true by default, but
        // false when `network_required_for_ok` is true. A failed readback always gives false.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)
        // The full server result is nested under `server_preflight`, so callers can inspect the
        // HTTP code, the raw body or the error next to the local result.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", serverPreflight)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("owner_review_readback_ready", false)
            .put("owner_review_readback_recorded", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Never throws on network failure: it returns a JSON object with `ok` false plus either the
     * HTTP details or the exception class and message.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trailing slashes are trimmed from the base URL because the path starts with `/`, so
        // exactly one slash joins them.
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Connect and read each time out after 15 seconds, and the timeout exception is caught
            // below.
            connectTimeout = 15000
            readTimeout = 15000
        }
        // Writing the body and reading `responseCode` both run inside the try, so connection,
        // write and status failures all reach the catch.
        return try {
            BufferedOutputStream(conn.outputStream).use { os ->
                val bytes = payload.toString().toByteArray(Charsets.UTF_8)
                os.write(bytes)
                os.flush()
            }
            val code = conn.responseCode
            // A failure to open or read the response stream yields an empty body.
            val text = runCatching {
                // Non-2xx bodies come from the error stream, and if that is null the input stream
                // is tried, whose failure leaves the body empty.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                stream.bufferedReader().use { it.readText() }
            }.getOrDefault("")
            // An empty or non-JSON body leaves `json` null, and then `ok` is false and no `json`
            // key is added.
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Both conditions are needed, for example HTTP 200 with `{"ok":false}` gives false,
            // and HTTP 500 with `{"ok":true}` also gives false.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", text)
                .let { out -> if (json != null) out.put("json", json) else out }
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Disconnect runs on both the success and the failure path, and any error it raises is
            // ignored so it cannot replace the result.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * A new formatter is built per call, which avoids sharing the non-thread-safe
     * `SimpleDateFormat`, and the UTC zone makes the literal `Z` suffix accurate.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits with a leading zero, negative bytes included,
        // so the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
