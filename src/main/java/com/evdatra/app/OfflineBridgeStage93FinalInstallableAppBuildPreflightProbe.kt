/*
 * Records a fixed, all-negative build-preflight report for this stage and checks that the device
 * can store and re-read it, optionally posting it to the server. `run` builds a snapshot and nests
 * it in a record payload, hashes that payload, and stores it through `OfflineBridgeStore`. It then
 * reads the record back and compares hashes, and logs a readback row and a receipt row. The order
 * matters: the hash must exist before storage, and the readback result feeds both log rows and the
 * proof. Server contact goes through `postPreflight` and only changes the returned `ok` when the
 * caller asks for that.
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

/**
 * A singleton holding only constants, so there is no state shared between calls except what
 * `OfflineBridgeStore` persists.
 */
object OfflineBridgeStage93FinalInstallableAppBuildPreflightProbe {
    private const val STAGE = 93
    private const val STAGE_NAME = "OFFLINE_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_REPORT_ONLY_LOCKED_OFF"
    /**
     * Relative path that `postPreflight` appends to `AppConfig.BASE_URL`; it must start with a
     * slash because only the base URL's trailing slashes are trimmed.
     */
    private const val ENDPOINT = "/api/offline/stage93_final_installable_app_build_preflight_locked_off.php"

    /**
     * Returns a summary whose `ok` depends on the local hash readback and, only when
     * `network_required_for_ok` is true, on the server reply. Every release, canary, delete and
     * arm flag in the result is hard-coded to its blocked value whatever the options say.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null or blank options become "{}", and any parse failure, such as a JSON array or
        // malformed text, falls back to an empty object, so every option below then takes its
        // default.
        val input = try { JSONObject(optionsJson.orEmpty().ifBlank { "{}" }) } catch (_: Throwable) { JSONObject() }
        val runStartedAt = System.currentTimeMillis()
        // The key combines the start time in milliseconds with the first 8 UUID characters (the
        // hex block before the first hyphen), for example "stage93_1700000000000_1a2b3c4d".
        // Default record and batch ids built from it therefore differ on every run.
        val runKey = "stage93_${runStartedAt}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = input.optString("sync_batch_id", "stage93_batch_$runKey")
        // The network check defaults to on, but with `network_required_for_ok` defaulting to
        // false, a failed POST alone does not make the run fail.
        val networkPreflightCheck = input.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = input.optBoolean("network_required_for_ok", false)
        val dataType = input.optString("data_type", "stage93_final_installable_app_build_preflight_locked_off")
        val recordId = input.optString("record_id", "stage93_final_installable_app_build_preflight_locked_off_$runKey")
        // Captured once so the snapshot, the record payload and the stored row share one
        // timestamp; the later `nowIso()` calls take fresh times for the readback, proof and
        // receipt.
        val now = nowIso()

        // Every field here is a literal except the stage marker and `created_at_device`, so two
        // runs produce snapshots that differ only in time. The same object is embedded in both the
        // stored record and the request.
        val preflightSnapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("build_preflight_status", "FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 414)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage66_compile_baseline_present", true)
            .put("stage67_runtime_smoke_present", true)
            .put("stage68_local_db_migration_present", true)
            .put("stage69_order_flow_present", true)
            .put("stage70_driver_trip_flow_present", true)
            .put("stage71_message_flow_present", true)
            .put("stage72_sync_dryrun_present", true)
            .put("stage73_conflict_resolver_present", true)
            .put("stage74_proof_readback_db_write_scope", "SERVER_PROOF_TABLE_ONLY")
            .put("stage75_storage_policy_device_first", true)
            .put("stage76_delete_after_receipt_dryrun_only", true)
            .put("stage77_data_lfr_readonly_proof_only", true)
            .put("stage78_owner_packet_no_arm_token", true)
            .put("stage79_real_canary_preflight_no_real_canary", true)
            .put("stage80_production_preflight_no_release", true)
            .put("stage81_release_blocker_final_nogo", true)
            .put("stage82_owner_go_no_owner_go", true)
            .put("stage83_arm_token_not_issued", true)
            .put("stage84_dual_control_unsatisfied", true)
            .put("stage85_canary_zero_row_only", true)
            .put("stage86_rollback_no_execution", true)
            .put("stage87_kill_switch_no_execution", true)
            .put("stage88_final_safety_seal_locked_off", true)
            .put("stage89_final_readiness_snapshot_no_release", true)
            .put("stage90_complete_runtime_dossier_locked_off", true)
            .put("stage91_integrated_device_server_readback_dossier_locked_off", true)
            .put("stage92_app_system_final_evidence_index_locked_off", true)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("installable_app_build_preflight_ready", false)
            .put("production_readiness_claim", "FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF_NOT_READY_FOR_RELEASE")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        // This payload is what gets hashed and stored; changing any field changes `payloadHash`
        // and, through it, the readback and receipt keys.
        val recordPayload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", preflightSnapshot)
            .put("installable_app_build_preflight_ready", false)
            .put("installable_app_build_preflight_recorded", true)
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
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", 0)
            .put("canary_rows", 0)
            .put("affected_rows", 0)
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

        // The hash is taken over the payload's serialized text, and the stored text comes from
        // another `toString()` on the same unmodified object, so the stored hash describes the
        // stored body.
        val payloadHash = sha256(recordPayload.toString())
        store.putRecord(dataType, recordId, "stage93_stage93_final_installable_app_build_preflight_locked_off_v1", payloadHash, recordPayload.toString(), syncBatchId, now)
        val localRead = store.readOfflineRecord(dataType, recordId)
        // Fails when the record cannot be read back (null) or when its stored `payload_hash`
        // differs from the one just computed.
        val localReadbackOk = localRead != null && localRead.optString("payload_hash") == payloadHash
        // Deterministic from record id, hash and batch id, so rerunning with the same
        // caller-supplied ids and identical payload text yields the same key.
        val readbackKey = sha256("stage93_readback|$recordId|$payloadHash|$syncBatchId")
        // The readback flag is passed in both boolean positions, and the status text switches
        // between the OK and MISS markers on the same flag.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_STAGE93_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF_READBACK_OK" else "LOCAL_STAGE93_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF_READBACK_MISS", nowIso())

        // A compact proof copied into the receipt row and the server request; it carries the
        // readback outcome but no snapshot.
        val serverProof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("installable_app_build_preflight_ready", false)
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
        // The "stage93_receipt" prefix keeps this key distinct from the readback key built from
        // the same three values.
        val proofHash = sha256("stage93_receipt|$recordId|$payloadHash|$syncBatchId")
        // Stores the proof JSON under `proofHash`, with a fixed proof-ready status and a second
        // status that repeats the readback outcome.
        store.putReceipt(proofHash, dataType, recordId, payloadHash, syncBatchId, serverProof.toString(), "LOCAL_STAGE93_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF_PROOF_READY_LOCKED_OFF", null, nowIso(), if (localReadbackOk) "LOCAL_STAGE93_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF_READBACK_VERIFIED_LOCKED_OFF" else "LOCAL_STAGE93_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF_READBACK_MISS", null)

        // The request nests both `preflightSnapshot` and `serverProof`, so the server sees
        // everything that was stored locally plus the readback result.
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
            .put("snapshot", preflightSnapshot)
            .put("proof", serverProof)
            .put("installable_app_build_preflight_ready", false)
            .put("installable_app_build_preflight_recorded", true)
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
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", 0)
            .put("canary_rows", 0)
            .put("affected_rows", 0)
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

        // When the check is disabled, no connection is opened; a synthetic result with `ok` false
        // and `skipped` true stands in, so `serverOk` is false.
        val serverResult = if (networkPreflightCheck) postPreflight(ENDPOINT, requestPayload) else JSONObject().put("ok", false).put("skipped", true).put("endpoint", ENDPOINT).put("dry_run_only", true).put("report_only", true).put("installable_app_build_preflight_recorded", false).put("production_release_allowed", false).put("production_release_started", false).put("actual_delete", false).put("server_delete_allowed", false).put("runtime_state", "LOCKED/OFF")
        val serverOk = serverResult.optBoolean("ok", false)
        // Local readback ok with server failed gives true by default, but false when
        // `network_required_for_ok` is true; a local miss always gives false.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)
        // The full server result, including any raw body or error, is nested under
        // `server_preflight` for inspection.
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
            .put("server_preflight", serverResult)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("installable_app_build_preflight_ready", false)
            .put("installable_app_build_preflight_recorded", true)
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
     * Posts the payload as UTF-8 JSON and wraps every outcome in a JSON object rather than
     * throwing from the request/response phase. It blocks the calling thread for up to the connect
     * and read timeouts.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + path)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Each timeout is 15 seconds, applied separately to connecting and to each read.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        return try {
            // Writing the body opens the connection, so connect and write failures land in the
            // outer catch.
            BufferedOutputStream(connection.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)); it.flush() }
            val code = connection.responseCode
            // Any failure while opening or reading the response body yields an empty body
            val raw = try {
                // Non-2xx responses read the error stream, and fall back to the input stream when
                // it is null; if that also fails, the inner catch turns it into an empty body.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            } catch (_: Throwable) { "" }
            // An empty, non-JSON or array body leaves `parsed` null, so the `json` key is omitted.
            val parsed = try { JSONObject(raw) } catch (_: Throwable) { null }
            // Needs both a 2xx code and a body field `ok` equal to true; for example, 200 with
            // {"ok":false} gives false, and 500 with {"ok":true} also gives false.
            JSONObject().put("ok", code in 200..299 && parsed?.optBoolean("ok", false) == true).put("http_code", code).put("raw", raw).also { if (parsed != null) it.put("json", parsed) }
        } catch (e: Exception) {
            // Catches `Exception` only and reports the exception's simple class name and message,
            // with "unknown" when the message is null.
            JSONObject().put("ok", false).put("endpoint", path).put("error", e.javaClass.simpleName).put("message", e.message ?: "unknown").put("dry_run_only", true).put("report_only", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs on every path; any error from disconnecting is ignored so it cannot replace the
            // result being returned.
            try { connection.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Formats the current instant in UTC with milliseconds and a literal Z; a new formatter is
     * made per call because `SimpleDateFormat` instances are not thread-safe.
     */
    private fun nowIso(): String { val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.timeZone = TimeZone.getTimeZone("UTC"); return f.format(Date()) }
    /**
     * Lowercase hex digest: each byte is formatted as two digits (negative bytes print as their
     * unsigned value), giving 64 characters.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
