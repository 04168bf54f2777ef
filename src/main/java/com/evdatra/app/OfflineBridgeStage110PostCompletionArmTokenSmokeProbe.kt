/*
 * Writes a locked-off stage 110 report record to the local offline store, confirms it by reading
 * it back, and records a readback and a receipt. It can then POST the same data to a server
 * endpoint, and it returns a summary JSON object. run drives the whole sequence in order: options,
 * snapshot, mirror record, local write and readback, proof and receipt, network preflight, and
 * result. The SHA-256 of the serialized mirror record links the stored record, the readback and
 * receipt keys, the proof and the request. The permission and release flags in every object built
 * here are fixed literals, so callers can't switch them on through options.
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

/** Stage110: Post-completion Arm Token READONLY smoke. No issue/use/owner GO/real arm/canary/release/delete. */
object OfflineBridgeStage110PostCompletionArmTokenSmokeProbe {
    private const val STAGE = 110
    /**
     * Used as stage_name in every object, as the result's marker, and as the
     * X-LK24H-Offline-Bridge-Stage request header.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE110_POST_COMPLETION_ARM_TOKEN_SMOKE_LOCKED_OFF"
    /**
     * A path only; postPreflight appends it to AppConfig.BASE_URL.
     */
    private const val ENDPOINT = "/api/offline/stage110_post_completion_arm_token_smoke_locked_off.php"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_ARM_TOKEN_SMOKE_REPORT_ONLY_LOCKED_OFF"

    /**
     * The result's ok is true only when the local readback matched the stored hash, and also, when
     * network_required_for_ok is set, the server call succeeded. Blank, null or malformed
     * optionsJson falls back to an empty object through runCatching, so every option then takes
     * its default.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrElse { JSONObject() }

        val nowMs = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // The run key combines the clock with the first eight characters of a random UUID. For
        // example, nowMs 1234 and a UUID starting 3f2a9c1e give stage110_1234_3f2a9c1e.
        val runKey = "stage110_${nowMs}_${uuid.take(8)}"
        // The default batch and record ids are built from runKey, so each run gets fresh ids
        // unless the caller supplies them. Reusing a caller-supplied record_id makes the readback
        // and receipt keys depend only on that id, the hash and the batch.
        val syncBatchId = options.optString("sync_batch_id", "stage110_batch_$runKey")
        // The network call is on by default, but networkRequiredForOk defaults to false, so by
        // default a failed or unreachable server does not fail the run.
        val shouldNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage110_post_completion_arm_token_smoke_locked_off")
        val recordId = options.optString("record_id", "stage110_post_completion_arm_token_smoke_locked_off_$runKey")

        // One timestamp is shared by the snapshot, the mirror record and putRecord. Later nowIso
        // calls read the clock again and may differ slightly.
        val createdAt = nowIso()
        // The snapshot is nested in both the mirror record and the request payload, so the server
        // receives the same flags that were stored locally.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_arm_token_smoke_status", "POST_COMPLETION_ARM_TOKEN_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 430)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", "OFFLINE_STAGE110_POST_COMPLETION_ARM_TOKEN_SMOKE_LOCKED_OFF")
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
            .put("stage106_post_completion_server_transit_smoke_locked_off", true)
            .put("stage110_post_completion_arm_token_smoke_locked_off", true)
            .put("post_completion_arm_token_smoke_ready", false)
            .put("post_completion_arm_token_smoke_recorded", true)
            .put("arm_token_readonly", true)
            .put("arm_token_issue_allowed", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // This object is what gets persisted and hashed. Changing any field here changes
        // payloadHash and therefore both derived keys.
        val mirrorRecord = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_arm_token_smoke_ready", false)
            .put("post_completion_arm_token_smoke_recorded", true)
            .put("arm_token_readonly", true)
            .put("arm_token_issue_allowed", false)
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

        val payloadJson = mirrorRecord.toString()
        // The hash covers the exact serialized string, which is 64 lowercase hex characters from
        // sha256.
        val payloadHash = sha256(payloadJson)
        val payloadSchemaVersion = "stage110_post_completion_arm_token_smoke_locked_off_v1"
        // mirrorRecord is serialized a second time for storage. This matches payloadJson because
        // the object is not modified between the two calls.
        store.putRecord(dataType, recordId, payloadSchemaVersion, payloadHash, mirrorRecord.toString(), syncBatchId, createdAt)

        val localReadback = store.readOfflineRecord(dataType, recordId)
        // A missing record (null) or a stored payload_hash different from the one just computed
        // both count as a miss.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // The key is deterministic. The same record id, hash and batch always produce the same
        // readback key.
        val readbackKey = sha256("stage110_readback|$recordId|$payloadHash|$syncBatchId")
        val verifiedResult = if (localReadbackOk) "LOCAL_STAGE110_POST_COMPLETION_ARM_TOKEN_SMOKE_OK" else "LOCAL_STAGE110_POST_COMPLETION_ARM_TOKEN_SMOKE_MISS"
        // The readback outcome is passed for both boolean arguments, and the verdict string
        // follows it.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, verifiedResult, nowIso())

        // The proof repeats the readback outcome and the locked flags. It becomes the receipt body
        // and is also nested in the server request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_arm_token_smoke_ready", false)
            .put("post_completion_arm_token_smoke_recorded", true)
            .put("arm_token_readonly", true)
            .put("arm_token_issue_allowed", false)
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

        // The receipt key uses the same inputs as the readback key but a different prefix, so the
        // two keys differ even for the same record.
        val receiptKey = sha256("stage110_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE110_POST_COMPLETION_ARM_TOKEN_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE110_POST_COMPLETION_ARM_TOKEN_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // The request bundles identifiers, hash, snapshot and proof, so the server can match what
        // the device stored without needing the stored row.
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
            .put("post_completion_arm_token_smoke_ready", false)
            .put("post_completion_arm_token_smoke_recorded", true)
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

        // When the network check is disabled, a synthetic result stands in. It always has ok
        // false, which fails the run only if networkRequiredForOk is true.
        val serverPreflight: JSONObject = if (shouldNetworkCheck) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_arm_token_smoke_recorded", false)
                .put("arm_token_readonly", true)
                .put("arm_token_issue_allowed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        // The server result counts as ok only if it holds a boolean ok set to true; a missing
        // field reads as false.
        val serverOk = serverPreflight.optBoolean("ok", false)
        // Examples: readback ok, server failed and network not required gives ok true; the same
        // with network required gives false. A readback miss gives false whatever the server
        // returned.
        val ok = localReadbackOk && (networkRequiredForOk.not() || serverOk)

        // Identifiers, local and server outcomes, and the fixed locked flags are reported
        // together, with the full server result nested under server_preflight.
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
            .put("post_completion_arm_token_smoke_ready", false)
            .put("post_completion_arm_token_smoke_recorded", true)
            .put("arm_token_readonly", true)
            .put("arm_token_issue_allowed", false)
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
     * postPreflight returns ok true only for a 2xx response whose body parses as JSON with ok
     * true. Any Exception from connecting, writing or reading the status is caught and turned into
     * an error object, so run never sees a thrown Exception.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        // Trailing slashes are trimmed from the base URL because ENDPOINT starts with its own
        // slash. A base ending in "/" would otherwise produce a double slash.
        val baseUrl = AppConfig.BASE_URL.trimEnd('/')
        val url = URL("$baseUrl$endpoint")
        val connection = (url.openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Connect and read each time out after 15000 ms. A timeout surfaces as an Exception and
        // lands in the error branch.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000

        return try {
            // The body must be fully written and the stream closed before responseCode is read,
            // because reading the code completes the request.
            BufferedOutputStream(connection.outputStream).use { stream ->
                stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                stream.flush()
            }

            val code = connection.responseCode
            // A failed body read yields an empty body instead of an error result.
            val raw = runCatching {
                val stream = if (code in 200..299) {
                    connection.inputStream
                } else {
                    // For non-2xx codes the error stream is preferred. If it is null,
                    // getInputStream usually throws for error codes, which runCatching turns into
                    // an empty body.
                    connection.errorStream ?: connection.inputStream
                }
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // An empty or non-JSON body leaves json null, which makes serverOk false even on a 2xx
            // response.
            val json = try {
                JSONObject(raw)
            } catch (_: Throwable) {
                null
            }
            // Examples: 200 with {"ok":true} gives true; 500 with the same body gives false; 200
            // with {"ok":"yes"} gives false, because optBoolean accepts only a boolean or the
            // string "true".
            val serverOk = code in 200..299 && json?.optBoolean("ok", false) == true

            JSONObject()
                .put("ok", serverOk)
                .put("http_code", code)
                .put("raw", raw)
                .apply {
                    // The json field is added only when the body parsed, so callers must check for
                    // it before using it.
                    if (json != null) put("json", json)
                }
        } catch (e: Exception) {
            // This branch carries no http_code, because no response status was obtained.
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
            // Disconnect runs on every path, including failures, and any error it raises is
            // discarded.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Formats the current time in UTC with milliseconds and a literal Z suffix. A new formatter is
     * built on each call, so no formatter state is shared between calls.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Hashes the UTF-8 bytes and returns lowercase hex. %02x turns each signed byte into exactly
     * two characters, so the result is always 64 characters.
     */
    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(text.toByteArray(Charsets.UTF_8))
        return hash.joinToString("") { "%02x".format(it) }
    }
}
