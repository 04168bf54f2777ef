/*
 * Builds a fixed JSON record whose flags all mark release as blocked and no action taken, stores
 * it through OfflineBridgeStore, and reads it back to confirm that the stored payload_hash
 * matches. It then saves a readback entry and a receipt carrying a proof object, and can POST a
 * request to the server endpoint; the server's answer is folded into the returned result. The
 * order matters: the SHA-256 of the serialized record is computed first and reused as the stored
 * hash, the readback check value and an input to the readback and receipt keys. The object keeps
 * no mutable state; each run works only with its own locals and the store.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/*
|--------------------------------------------------------------------------
| Stage 98 - Final Release Blocker Closeout LOCKED/OFF
|--------------------------------------------------------------------------
| Doc va ghi local receipt/proof cho final release blocker closeout.
| Khong goi delete, khong rollback, khong kill switch, khong real arm,
| khong owner GO, khong real canary, khong release.
*/
object OfflineBridgeStage98FinalReleaseBlockerCloseoutProbe {

    /**
     * Stage number repeated in the stored data, the proof, the request body and the returned
     * result.
     */
    private const val STAGE = 98
    private const val STAGE_NAME = "OFFLINE_STAGE98_FINAL_RELEASE_BLOCKER_CLOSEOUT_LOCKED_OFF"
    /**
     * Relative path that postPreflight appends to the trimmed base URL; it is also echoed in the
     * skipped and error results.
     */
    private const val ENDPOINT = "/api/offline/stage98_final_release_blocker_closeout_locked_off.php"
    private const val PREFLIGHT_SCOPE = "FINAL_RELEASE_BLOCKER_CLOSEOUT_REPORT_ONLY_LOCKED_OFF"

    /**
     * Returns a result JSON whose ok depends on the local readback and, only when
     * network_required_for_ok is set, on the server answer.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all become an empty object, so every opt* lookup below
        // falls back to its default instead of throwing.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }
            .getOrDefault(JSONObject())

        // Combines the current millis with the first 8 characters of a random UUID, for example
        // "stage98_<millis>_ab12cd34". The default record_id and sync_batch_id derive from it, so
        // each run gets fresh ids unless the caller supplies them.
        val runKey = "stage98_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage98_batch_$runKey")
        // The network check is on by default, but network_required_for_ok is off by default, so
        // out of the box ok depends only on the local readback.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage98_final_release_blocker_closeout_no_owner_go")
        val recordId = options.optString("record_id", "stage98_final_release_blocker_closeout_no_owner_go_$runKey")
        // The schema version cannot be overridden through options, unlike data_type and record_id.
        val schemaVersion = "stage98_final_release_blocker_closeout_no_owner_go_v1"
        // Captured once so the snapshot, the stored data and putRecord share the same timestamp;
        // the later nowIso calls produce their own separate times.
        val createdAt = nowIso()

        // The same snapshot instance is nested in both dataJson and requestJson.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("release_blocker_closeout_status", "FINAL_RELEASE_BLOCKER_CLOSEOUT_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 418)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage98_final_release_blocker_closeout_no_owner_go", true)
            .put("release_blocker_closeout_ready", false)
            .put("release_blocker_closeout_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // The stored payload; its serialized text is what gets hashed.
        val dataJson = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("release_blocker_closeout_ready", false)
            .put("release_blocker_closeout_recorded", true)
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
            .put("created_at_device", createdAt)

        // dataJson is not changed between this toString and the one passed to putRecord, so the
        // stored text is serialized from the same content that was hashed. Because it includes
        // runKey and createdAt, the hash differs on every run even when record_id and
        // sync_batch_id are fixed through options.
        val dataStr = dataJson.toString()
        val payloadHash = sha256(dataStr)

        store.putRecord(
            dataType,
            recordId,
            schemaVersion,
            payloadHash,
            dataJson.toString(),
            syncBatchId,
            createdAt
        )

        // A missing record, a missing payload_hash field or a different hash all make
        // localReadbackOk false.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // The readback and receipt keys hash the same three values behind different prefixes, so
        // the two keys never collide for one run.
        val readbackKey = sha256("stage98_readback|$recordId|$payloadHash|$syncBatchId")
        val readbackStatus = if (localReadbackOk) {
            "LOCAL_STAGE98_FINAL_RELEASE_BLOCKER_CLOSEOUT_OK"
        } else {
            "LOCAL_STAGE98_FINAL_RELEASE_BLOCKER_CLOSEOUT_MISS"
        }

        // localReadbackOk fills two boolean slots, and the timestamp is taken fresh rather than
        // reusing createdAt.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, readbackStatus, nowIso())

        // The proof summarizes ids, the hash, the readback result and the blocked flags. It is
        // stored as text in the receipt and also nested in the request body.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("release_blocker_closeout_ready", false)
            .put("release_blocker_closeout_recorded", true)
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

        val receiptKey = sha256("stage98_receipt|$recordId|$payloadHash|$syncBatchId")
        // Stores the serialized proof with two fixed status strings; two slots receive null.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE98_FINAL_RELEASE_BLOCKER_CLOSEOUT_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE98_FINAL_RELEASE_BLOCKER_CLOSEOUT_VERIFIED_LOCKED_OFF",
            null
        )

        // Built even when the network check is skipped; it then goes unused.
        val requestJson = JSONObject()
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
            .put("proof", proof)
            .put("release_blocker_closeout_ready", false)
            .put("release_blocker_closeout_recorded", true)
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

        // The only network step; when it is disabled, a synthetic result with ok false and skipped
        // true takes the server's place.
        val serverPreflight = if (performNetworkCheck) {
            postPreflight(ENDPOINT, requestJson)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("release_blocker_closeout_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        // A missing or non-boolean ok in the server result counts as false.
        val serverOk = serverPreflight.optBoolean("ok", false)
        // For example, if readback succeeds and the network is not required, ok is true even if
        // the server failed. If the network is required and the check was skipped, ok is false
        // every time.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)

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
            .put("release_blocker_closeout_ready", false)
            .put("release_blocker_closeout_recorded", true)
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
     * Sends the request, reads the response and reports ok only when the HTTP code is 2xx and the
     * body parses as JSON with ok set to true. Exceptions inside the try become an error object
     * instead of propagating.
     */
    private fun postPreflight(endpoint: String, requestJson: JSONObject): JSONObject {
        // Trailing slashes are trimmed because the endpoint already starts with one, so the joined
        // URL never has a double slash.
        val base = AppConfig.BASE_URL.trimEnd('/')
        val endpointUrl = base + endpoint
        // URL parsing and opening the connection happen before the try, so a failure there is not
        // caught here and reaches the caller of run.
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Both connect and read are limited to 15 seconds; a timeout surfaces as an exception
            // handled by the catch.
            connectTimeout = 15000
            readTimeout = 15000
        }

        return try {
            // use closes the stream after writing, so the body is complete before the response
            // code is requested.
            BufferedOutputStream(conn.outputStream).use { out ->
                out.write(requestJson.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }

            // Waits for the response; an I/O failure here falls through to the catch branch.
            val code = conn.responseCode

            // A failed read of the response body yields an empty body instead of an error result
            val text = runCatching {
                // For non-2xx codes the error stream is preferred; if it is null, the input stream
                // is tried, and a throw from either is absorbed by the runCatching around the
                // read.
                val stream = if (code in 200..299) {
                    conn.inputStream
                } else {
                    conn.errorStream ?: conn.inputStream
                }
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }.getOrDefault("")

            // A non-JSON body leaves json null, but the raw text is still reported. For example,
            // 200 with {"ok":true} gives ok true, 200 with plain text gives false, and 500 with
            // {"ok":true} gives false.
            val json = runCatching { JSONObject(text) }.getOrNull()
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", text)
                .also { if (json != null) it.put("json", json) }
        } catch (e: Exception) {
            // The exception's simple class name and message are reported, with "unknown" used when
            // the message is null.
            JSONObject()
                .put("ok", false)
                .put("endpoint", endpoint)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs after the return value is built on both the success and error paths;
            // runCatching keeps a disconnect failure from replacing that value.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Returns UTC time with millisecond precision and a literal Z suffix; Locale.US keeps the
     * digits ASCII.
     */
    private fun nowIso(): String {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Java's %x formats a negative Byte as its unsigned value, so each byte becomes two
        // lowercase hex digits, giving 64 characters in total.
        return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
