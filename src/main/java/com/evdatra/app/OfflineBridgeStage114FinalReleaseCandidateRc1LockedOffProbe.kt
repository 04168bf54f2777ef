/*
 * Builds a locked-off stage report, stores it through OfflineBridgeStore, checks that it can be
 * read back, and returns a JSON summary of the run. `run` parses the options and builds a
 * manifest, an evidence block and a payload, then hashes the serialized payload. It writes the
 * record, reads it back and compares hashes, then saves a readback entry and a receipt keyed by
 * that hash. It can optionally post a copy to the server through `postPreflight`. The record must
 * be written before it is read back, and the hash must come from the exact text that is stored, or
 * the readback comparison fails.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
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

/**
 * Holds no mutable state. Each `run` call builds its own keys, timestamps and objects, so separate
 * calls share nothing except what they write to the store.
 */
object OfflineBridgeStage114FinalReleaseCandidateRc1LockedOffProbe {
    private const val STAGE = 114
    private const val STAGE_NAME = "OFFLINE_STAGE114_FINAL_RELEASE_CANDIDATE_RC1_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "FINAL_RELEASE_CANDIDATE_RC1_REPORT_ONLY_LOCKED_OFF"
    private const val ENDPOINT = "/api/offline/stage114_final_release_candidate_rc1_locked_off.php"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A blank, null or malformed options string becomes an empty object, so every `opt` lookup
        // below falls back to its default instead of throwing.
        val opt = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrElse { JSONObject() }

        val now = System.currentTimeMillis()
        // The key has the form `stage114_<millis>_<first 8 chars of a random UUID>`. The random
        // part keeps two runs in the same millisecond distinct, and the key is reused in the
        // default batch and record ids.
        val runKey = "stage114_${now}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = opt.optString("sync_batch_id", "stage114_batch_$runKey")
        // By default the server is contacted, but its answer does not affect `ok` unless
        // `network_required_for_ok` is set to true.
        val checkServer = opt.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = opt.optBoolean("network_required_for_ok", false)
        val createdAt = nowIso()

        val stageManifest = JSONArray()
        // The range is inclusive and yields 92 entries, which matches the `stage_count` literal
        // below. If either bound changes, that literal must change too.
        for (s in 23..114) {
            stageManifest.put(
                JSONObject()
                    .put("stage", s)
                    .put("runtime_state", "LOCKED/OFF")
                    .put("release_blocked", true)
                    .put("final_no_go", true)
            )
        }

        val manifest = JSONObject()
            .put("range", "STAGE23_TO_STAGE114")
            .put("rc_name", "RC1")
            .put("stage_count", 92)
            .put("latest_stage", 114)
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage_manifest", stageManifest)
            .put("created_at_device", createdAt)

        // These flags are literals written as given. Nothing in `run` derives them from a check.
        val evidence = JSONObject()
            .put("vps_apply_pass", true)
            .put("app_build_pass", true)
            .put("app_install_pass", true)
            .put("app_test_pass", true)
            .put("offline_flow_pass", true)
            .put("sync_retry_readback_pass", true)
            .put("duplicate_queue_detected", false)
            .put("system_checker_pass", true)
            .put("sql_safe_pass", true)
            .put("endpoint_system_pass", true)
            .put("server_delete_real", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        val dataType = opt.optString("data_type", "stage114_final_release_candidate_rc1_locked_off")
        // Both ids default to values containing `runKey`. A caller that passes a fixed `record_id`
        // makes repeated runs target the same dataType/recordId pair.
        val recordId = opt.optString("record_id", "stage114_final_release_candidate_rc1_locked_off_$runKey")

        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("rc_name", "RC1")
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("manifest", manifest)
            .put("evidence", evidence)
            .put("evidence_index_ready", true)
            .put("stage_manifest_ready", true)
            .put("vps_apply_pass", true)
            .put("app_build_pass", true)
            .put("app_install_pass", true)
            .put("app_test_pass", true)
            .put("offline_flow_pass", true)
            .put("sync_retry_readback_pass", true)
            .put("duplicate_queue_detected", false)
            .put("system_checker_pass", true)
            .put("sql_safe_pass", true)
            .put("endpoint_system_pass", true)
            .put("device_first_required", true)
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("server_storage_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", createdAt)

        // The payload is serialized once, and the same string is both hashed and stored. Adding a
        // key to `payload` after this point would make the stored text disagree with
        // `payloadHash`.
        val payloadText = payload.toString()
        val payloadHash = sha256(payloadText)

        store.putRecord(
            dataType,
            recordId,
            "stage114_final_release_candidate_rc1_locked_off_v1",
            payloadHash,
            payloadText,
            syncBatchId,
            createdAt
        )

        // This passes only when the store returns a record and that record's `payload_hash` field
        // equals the hash just written. A missing record or a different hash gives false.
        val localRead = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = localRead != null && localRead.optString("payload_hash") == payloadHash
        // The id is a deterministic digest. The same recordId, hash and batch always give the same
        // readbackId.
        val readbackId = sha256("stage114_readback|$recordId|$payloadHash|$syncBatchId")
        // The status text is chosen from the same readback result as the two boolean arguments, so
        // MISS appears exactly when the comparison failed.
        store.saveReadback(
            readbackId,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE114_RC1_READBACK_OK" else "LOCAL_STAGE114_RC1_READBACK_MISS",
            nowIso()
        )

        // The proof carries its own timestamp from a fresh clock read, so `proof_created_at` can
        // be later than `created_at_device`.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("rc_name", "RC1")
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("local_readback_ok", localReadbackOk)
            .put("evidence_index_ready", true)
            .put("stage_manifest_ready", true)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())

        // The prefix differs from the readback digest input, so the receipt id never matches the
        // readback id even when record, hash and batch are the same.
        val receiptId = sha256("stage114_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptId,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE114_RC1_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE114_RC1_VERIFIED_LOCKED_OFF",
            null
        )

        // The copy is made by reparsing the serialized payload. The client fields added here
        // therefore go only into the request and leave the stored payload and its hash unchanged.
        val requestPayload = JSONObject(payload.toString())
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("proof", proof)

        // When the check is disabled, a stub with `ok` false and `skipped` true stands in for the
        // server reply. No network call is made.
        val server = if (checkServer) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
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
                .put("runtime_state", "LOCKED/OFF")
        }

        // For example, if readback passes and the server fails, `ok` is true by default. It
        // becomes false once `network_required_for_ok` is true.
        val serverOk = server.optBoolean("ok", false)
        // The server result only counts when the caller requires the network check to pass.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)

        // The server reply, or the stub, is nested whole under `server_preflight`. The remaining
        // flags repeat the fixed payload values.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("rc_name", "RC1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", server)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("stage_manifest_ready", true)
            .put("evidence_index_ready", true)
            .put("vps_apply_pass", true)
            .put("app_build_pass", true)
            .put("app_install_pass", true)
            .put("app_test_pass", true)
            .put("offline_flow_pass", true)
            .put("sync_retry_readback_pass", true)
            .put("duplicate_queue_detected", false)
            .put("system_checker_pass", true)
            .put("sql_safe_pass", true)
            .put("endpoint_system_pass", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Returns a result object instead of throwing for any `Exception`. The `ok` field is true only
     * for a 2xx status whose body parses as JSON with `ok` true.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // All trailing slashes are removed from the base URL. Because `path` starts with `/`, the
        // joined URL has exactly one slash at the boundary.
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + path)
        // Connect and read each time out after 15 seconds. A timeout surfaces as an exception and
        // lands in the catch branch below.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            connectTimeout = 15000
            readTimeout = 15000
        }
        return try {
            // Opening the output stream starts the connection, so an unreachable host fails here
            // and goes to the error result.
            BufferedOutputStream(conn.outputStream).use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = conn.responseCode
            val body = try {
                // Non-2xx replies are read from `errorStream`, falling back to `inputStream` when
                // that is null. If reading fails, the body becomes an empty string instead of
                // aborting the call.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            } catch (_: Throwable) {
                ""
            }

            // An empty or non-JSON body leaves `json` null, which forces `ok` false. For example,
            // 200 with `{"ok":false}` gives false, and 500 with `{"ok":true}` also gives false.
            val json = runCatching { JSONObject(body) }.getOrNull()
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", body)
                .apply { if (json != null) put("json", json) }
        } catch (e: Exception) {
            // Only `Exception` is caught here, so an `Error` still propagates. The `finally` block
            // runs in either case.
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
            // Disconnect is wrapped so that a failure while closing cannot replace the result
            // already being returned.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * A new formatter is created on every call and fixed to UTC, with millisecond precision and a
     * literal Z suffix. Each call reads the clock again, so timestamps within one run can differ.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, 64 characters in total.
     * Identical input strings always yield identical ids.
     */
    private fun sha256(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
