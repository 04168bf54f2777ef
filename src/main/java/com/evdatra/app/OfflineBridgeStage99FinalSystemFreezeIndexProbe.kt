/*
 * Records one report-only entry on the device and can also send it to a server, returning a JSON
 * summary of the run. run builds a snapshot and a payload of fixed flags and takes a SHA-256 hash
 * of the payload. It then stores the payload through OfflineBridgeStore, reads it back to confirm
 * the stored hash, and saves a readback entry and a receipt that carries a proof object. Storing
 * must come before the readback, and the hash must exist before either, because both are keyed on
 * it. Last, postPreflight can POST a request to ENDPOINT, and its result goes into the summary
 * next to the local readback outcome.
 */
package com.evdatra.app

import android.content.Context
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
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * A stateless singleton: each call to run makes its own store, keys and timestamps, so one run
 * keeps nothing for the next.
 */
object OfflineBridgeStage99FinalSystemFreezeIndexProbe {
    private const val STAGE = 99
    private const val STAGE_NAME = "OFFLINE_STAGE99_FINAL_SYSTEM_FREEZE_INDEX_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "FINAL_SYSTEM_FREEZE_INDEX_REPORT_ONLY_LOCKED_OFF"
    /**
     * Appended to AppConfig.BASE_URL by postPreflight, so it must begin with a slash.
     */
    private const val ENDPOINT = "/api/offline/stage99_final_system_freeze_index_locked_off.php"

    /**
     * Returns a summary whose "ok" needs a good local readback, plus a good server reply only when
     * the options ask for one.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed option text all give an empty object, so every opt call below
        // falls back to its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        val currentTimeMillis = System.currentTimeMillis()
        // Unique per call, e.g. "stage99_<millis>_1a2b3c4d", where the suffix is the first 8
        // characters of a random UUID (the hex group before its first dash).
        val runKey = "stage99_${currentTimeMillis}_${UUID.randomUUID().toString().take(8)}"
        // With no option given this nests the run key, e.g.
        // "stage99_batch_stage99_<millis>_1a2b3c4d".
        val syncBatchId = options.optString("sync_batch_id", "stage99_batch_$runKey")
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage99_final_system_freeze_index_locked_off")
        val recordId = options.optString("record_id", "stage99_final_system_freeze_index_locked_off_$runKey")
        // Taken once so the snapshot, the payload and putRecord share one timestamp, while later
        // steps call nowIso again and may differ by milliseconds.
        val now = nowIso()

        // Fixed values apart from created_at_device. The same object is embedded in the stored
        // payload and again in the outgoing request.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("system_freeze_index_status", "FINAL_SYSTEM_FREEZE_INDEX_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 419)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage99_final_system_freeze_index_locked_off", true)
            .put("system_freeze_index_ready", false)
            .put("system_freeze_index_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        // Because run_key and created_at_device are part of it, two runs with the same record id
        // still give different payload hashes.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("system_freeze_index_ready", false)
            .put("system_freeze_index_recorded", true)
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

        // Serialized once so that the hashed text and the stored text are exactly the same string.
        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)
        store.putRecord(dataType, recordId, "stage99_final_system_freeze_index_locked_off_v1", payloadHash, payloadJson, syncBatchId, now)
        // Read back right after writing, so the check covers what the store actually returns, not
        // the object held in memory.
        val payloadReadback = store.readOfflineRecord(dataType, recordId)
        // False when nothing comes back, or when the stored "payload_hash" differs from the hash
        // just computed, e.g. a missing or changed field.
        val readbackOk = payloadReadback != null && payloadReadback.optString("payload_hash") == payloadHash
        // The id is a hash of prefix, record id, payload hash and batch, so repeating those inputs
        // gives the same id. The status text is picked by readbackOk: OK or MISS.
        store.saveReadback(sha256("stage99_readback|$recordId|$payloadHash|$syncBatchId"), dataType, recordId, payloadHash, readbackOk, readbackOk, if (readbackOk) "LOCAL_STAGE99_FINAL_SYSTEM_FREEZE_INDEX_OK" else "LOCAL_STAGE99_FINAL_SYSTEM_FREEZE_INDEX_MISS", nowIso())

        // Sums up the local result for the receipt and the request, and carries local_readback_ok
        // so each of them shows whether the readback passed.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", readbackOk)
            .put("system_freeze_index_ready", false)
            .put("system_freeze_index_recorded", true)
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

        val proofJson = proof.toString()
        // A different prefix ("stage99_receipt") keeps this id apart from the readback id even
        // though both hash the same record, payload hash and batch.
        store.putReceipt(sha256("stage99_receipt|$recordId|$payloadHash|$syncBatchId"), dataType, recordId, payloadHash, syncBatchId, proofJson, "LOCAL_STAGE99_FINAL_SYSTEM_FREEZE_INDEX_PROOF_READY_LOCKED_OFF", null, nowIso(), "LOCAL_STAGE99_FINAL_SYSTEM_FREEZE_INDEX_VERIFIED_LOCKED_OFF", null)

        // Sends the snapshot and proof along with the ids and payload hash of the local record,
        // but not the stored payload string itself.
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
            .put("proof", proof)
            .put("system_freeze_index_ready", false)
            .put("system_freeze_index_recorded", true)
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

        val serverPreflight = if (performNetworkCheck) postPreflight(ENDPOINT, requestPayload) else JSONObject().put("ok", false).put("skipped", true).put("endpoint", ENDPOINT).put("dry_run_only", true).put("report_only", true).put("system_freeze_index_recorded", false).put("production_release_allowed", false).put("production_release_started", false).put("actual_delete", false).put("server_delete_allowed", false).put("runtime_state", "LOCKED/OFF")
        val serverOk = serverPreflight.optBoolean("ok", false)
        // Example: readback true, server false, network not required gives true; the same with
        // network required gives false; a failed readback always gives false.
        val ok = readbackOk && (!networkRequiredForOk || serverOk)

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
            .put("local_readback_ok", readbackOk)
            .put("server_preflight", serverPreflight)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("system_freeze_index_ready", false)
            .put("system_freeze_index_recorded", true)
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
     * Never throws from the request itself: a network or write failure comes back as an object
     * with ok false and the exception's class name and message.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // A base ending in "/" loses it, so joining it with a path that starts with "/" gives one
        // slash, not two.
        val base = AppConfig.BASE_URL.trimEnd('/')
        val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // 15 seconds each for connecting and for reading, so a server that does not answer
            // ends in the catch branch rather than hanging the caller.
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            // Closing the buffered stream after flush ends the request body before responseCode is
            // read.
            conn.outputStream.buffered().use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }
            // Reading the code sends the request and waits for the reply status.
            val code = conn.responseCode
            val raw = runCatching {
                // Non-2xx bodies come from errorStream, falling back to inputStream when that is
                // null. If the fallback throws, runCatching turns the body into "".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            // A body that is not JSON, or is empty, gives null here, so "json" is left out of the
            // result.
            val parsed = runCatching { JSONObject(raw) }.getOrNull()
            // ok needs both a 2xx code and a JSON body with "ok": true. E.g. 200 with {"ok":false}
            // gives false, and 500 with {"ok":true} gives false.
            return JSONObject().put("ok", code in 200..299 && parsed?.optBoolean("ok", false) == true).put("http_code", code).put("raw", raw).also { result -> parsed?.let { result.put("json", it) } }
        } catch (e: Exception) {
            return JSONObject().put("ok", false).put("endpoint", path).put("error", e.javaClass.simpleName).put("message", e.message ?: "unknown").put("dry_run_only", true).put("report_only", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs after either return, and any error from disconnect is swallowed so it cannot
            // replace the result being returned.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Builds a fresh UTC formatter on each call and writes a literal 'Z' suffix with millisecond
     * precision.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Lowercase hex of the 32-byte digest, always 64 characters. A negative byte such as -1
     * formats as "ff" because the formatter treats Byte values as unsigned for %x.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { b -> "%02x".format(b) }
}
