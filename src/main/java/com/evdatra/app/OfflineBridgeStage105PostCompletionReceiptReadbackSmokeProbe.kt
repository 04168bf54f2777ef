/*
 * Runs one report-only smoke pass of the offline bridge and returns a JSON summary of it. run
 * builds a payload of locked-off flags around a shared snapshot, hashes the payload's JSON text,
 * and writes it through OfflineBridgeStore. It then reads the record back, saves a readback entry
 * and a receipt whose keys come from the same hash, and can POST a preflight report through
 * postPreflight. The order matters because the readback check compares against the hash computed
 * before the write, and the proof sent to the server carries that readback result. The returned ok
 * comes from the local readback and, only if the caller asks for it, from the server reply.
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
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * OFFLINE_STAGE105 — POST-COMPLETION RECEIPT/READBACK SMOKE / LOCKED-OFF.
 *
 * Stores a report-only record locally, reads it back, saves a receipt proof and
 * optionally posts a preflight report to the server. Every release flag stays off.
 */
object OfflineBridgeStage105PostCompletionReceiptReadbackSmokeProbe {

    private const val STAGE = 105
    private const val STAGE_NAME = "OFFLINE_STAGE105_POST_COMPLETION_RECEIPT_READBACK_SMOKE_LOCKED_OFF"
    /**
     * This path is appended to AppConfig.BASE_URL in postPreflight, and it is also echoed in the
     * result when the network step is skipped or fails.
     */
    private const val ENDPOINT = "/api/offline/stage105_post_completion_receipt_readback_smoke_locked_off.php"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_RECEIPT_READBACK_SMOKE_REPORT_ONLY_LOCKED_OFF"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Options that are null, blank or not valid JSON become an empty object, so every opt call
        // below falls back to its default and run does not throw on bad options.
        val options = (try {
            if (!optionsJson.isNullOrBlank()) JSONObject(optionsJson) else JSONObject()
        } catch (_: Throwable) {
            JSONObject()
        })

        val ts = System.currentTimeMillis()
        // The run key is the start time in milliseconds plus the first 8 characters of a random
        // UUID, such as "stage105_<millis>_<8 chars>". The default batch id and record id are
        // built from it, so each call writes a fresh record unless record_id is passed.
        val runKey = "stage105_${ts}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage105_batch_$runKey")
        // This defaults to true, so a call with no options makes a network request.
        val checkNetwork = options.optBoolean("perform_network_preflight_check", true)
        // This defaults to false, so by default a failed or skipped server call does not affect
        // the returned ok.
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString(
            "data_type",
            "stage105_post_completion_receipt_readback_smoke_locked_off",
        )
        val recordId = options.optString(
            "record_id",
            "stage105_post_completion_receipt_readback_smoke_locked_off_$runKey",
        )

        // The timestamp is taken once and shared by the snapshot, the payload and the stored
        // record. The later nowIso calls may differ from it by a few milliseconds.
        val now = nowIso()
        // The same snapshot object is nested in both the stored payload and the server request, so
        // any change to it would show up in both.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_receipt_readback_smoke_status", "POST_COMPLETION_RECEIPT_READBACK_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 425)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage99_final_system_freeze_index_locked_off", true)
            .put("stage100_final_offline_bridge_completion_seal_locked_off", true)
            .put("stage101_post_completion_install_audit_locked_off", true)
            .put("stage103_post_completion_sync_loop_smoke_locked_off", true)
            .put("stage104_post_completion_offline_queue_smoke_locked_off", true)
            .put("stage105_post_completion_receipt_readback_smoke_locked_off", true)
            .put("post_completion_receipt_readback_smoke_ready", false)
            .put("post_completion_receipt_readback_smoke_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_receipt_readback_smoke_ready", false)
            .put("post_completion_receipt_readback_smoke_recorded", true)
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

        // The hash covers this exact text. Because the payload holds run_key and
        // created_at_device, the hash, and with it the readback and receipt keys, differ on every
        // run even when record_id is fixed.
        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)
        val version = "stage105_post_completion_receipt_readback_smoke_locked_off_v1"

        // The payload is serialized again here; the payload is not changed after hashing, so the
        // stored text matches payloadHash. Putting a new value into the payload between the two
        // calls would break the readback comparison.
        store.putRecord(
            dataType,
            recordId,
            version,
            payloadHash,
            payload.toString(),
            syncBatchId,
            now,
        )

        // Readback passes only when a record is found and its payload_hash field equals the hash
        // just written. A missing record or a different hash both count as a miss.
        val readback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        // The key is derived from record id, hash and batch id, so the same inputs always map to
        // the same readback key.
        val readbackKey = sha256("stage105_readback|$recordId|$payloadHash|$syncBatchId")
        // The readback result is passed for both boolean arguments, and the status text switches
        // between OK and MISS on the same value.
        store.saveReadback(
            readbackKey,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) {
                "LOCAL_STAGE105_POST_COMPLETION_RECEIPT_READBACK_SMOKE_OK"
            } else {
                "LOCAL_STAGE105_POST_COMPLETION_RECEIPT_READBACK_SMOKE_MISS"
            },
            nowIso(),
        )

        // The proof records the readback outcome and is both serialized into the receipt and
        // nested in the server request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_receipt_readback_smoke_ready", false)
            .put("post_completion_receipt_readback_smoke_recorded", true)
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

        // The "stage105_receipt" prefix keeps this key apart from the readback key, which is built
        // from the same three values.
        val receiptKey = sha256("stage105_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE105_POST_COMPLETION_RECEIPT_READBACK_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE105_POST_COMPLETION_RECEIPT_READBACK_SMOKE_VERIFIED_LOCKED_OFF",
            null,
        )

        val serverRequest = JSONObject()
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
            .put("post_completion_receipt_readback_smoke_ready", false)
            .put("post_completion_receipt_readback_smoke_recorded", true)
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

        // When the check is turned off, a stub result with ok false and skipped true is used
        // instead. So if network_required_for_ok is true, skipping the check forces the overall
        // result to false.
        val serverResult = if (checkNetwork) {
            postPreflight(ENDPOINT, serverRequest)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_receipt_readback_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = serverResult.optBoolean("ok", false)
        // For example, a readback hit with the server down gives true when the network is not
        // required and false when it is. A readback miss always gives false.
        val overallOk = localReadbackOk && (!networkRequiredForOk || serverOk)

        // The full server result is nested under server_preflight, so callers can inspect the HTTP
        // code, raw body or error alongside the derived flags.
        return JSONObject()
            .put("ok", overallOk)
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
            .put("server_preflight", serverResult)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("post_completion_receipt_readback_smoke_ready", false)
            .put("post_completion_receipt_readback_smoke_recorded", true)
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
     * Posts the payload as UTF-8 JSON and always returns a JSON object instead of throwing. ok is
     * true only for a 2xx reply whose body parses as JSON with ok set to true.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trimming trailing slashes avoids a double slash, since the path already starts with one:
        // a base ending in "/" plus "/api/..." becomes one "/api/..." segment.
        val url = AppConfig.BASE_URL.trimEnd('/') + path
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Each of the two timeouts is 15 seconds, so a stalled server can hold the caller for
            // roughly twice that in the worst case.
            connectTimeout = 15_000
            readTimeout = 15_000
        }

        return try {
            // Opening the output stream starts the connection. Connect or write failures land in
            // the outer catch and come back as an error result.
            BufferedOutputStream(conn.outputStream).use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
                output.flush()
            }

            val code = conn.responseCode
            val raw = try {
                // Error replies are read from errorStream. If that is null, the code falls back to
                // inputStream, which can throw for error codes, and the inner catch turns that
                // into an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader -> reader.readText() }
            } catch (_: Throwable) {
                ""
            }

            // An empty or non-JSON body leaves json null, so the ok check below is false and no
            // json field is added.
            val json = try {
                JSONObject(raw)
            } catch (_: Throwable) {
                null
            }

            // For example, HTTP 200 with {"ok":false} gives false, HTTP 500 with {"ok":true} gives
            // false, and only 200 to 299 with ok true gives true.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", raw)
                .apply { if (json != null) put("json", json) }
        } catch (e: Exception) {
            // Network and I/O errors are reported by exception class name and message, with
            // "unknown" used when the message is null.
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
            // runCatching keeps a failing disconnect from replacing the result already returned by
            // try or catch.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * calls. The output is UTC milliseconds with a literal Z.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, with negative bytes shown as their
        // unsigned value, giving a 64-character hex string.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
