/*
 * Runs a one-shot local and server probe and returns a JSON report of whether every step held. run
 * writes one offline record, reads it back by hash, stores a readback entry, a proof receipt, a
 * retry-outbox row and a queue status, and can POST the same flags to a server endpoint through
 * postDataLfrProbe. It then counts the rows it wrote with count and re-checks the flags in the
 * request body. The key for each ledger row and the record check rest on one SHA-256 payload hash,
 * so the record must be written before the readback and the receipt.
 */
package com.evdatra.app

import android.content.Context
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
 * Stage 77 - DATA-LFR Bridge Runtime Test Foundation.
 *
 * This layer writes a local proof/outbox/receipt/readback row, then probes a
 * server-side readonly guard endpoint. It must not delete or archive records.
 *
 * No server business mutation, no delete allowed, no real canary, no production
 * release and runtime remains LOCKED/OFF.
 */
object OfflineBridgeStage77DataLfrBridgeRuntimeProbe {
    private const val STAGE: Int = 77
    private const val STAGE_NAME = "OFFLINE_STAGE77_DATA_LFR_BRIDGE_RUNTIME_TEST"
    private const val BRIDGE_SCOPE = "DATA_LFR_READONLY_RUNTIME_PROOF_ONLY"
    /**
     * Relative path only; postDataLfrProbe appends it to AppConfig.BASE_URL, and the report and
     * skip result echo it unchanged.
     */
    private const val ENDPOINT = "/api/offline/stage77_data_lfr_bridge_runtime_test.php"

    /**
     * Returns a report whose "ok" needs all four local rows present exactly once, a matching
     * readback hash and the fixed flags. Server results count toward "ok" only when
     * network_required_for_ok is true.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank, null or malformed options all become an empty object, so every opt* call below
        // falls back to its default rather than throwing.
        val input = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrElse { JSONObject() }

        val now = System.currentTimeMillis()
        // Takes the first 8 characters of a random UUID, which is its first hex group, so two runs
        // in the same millisecond still get different keys.
        val shortToken = UUID.randomUUID().toString().take(8)
        // For a clock of 1700000000000 ms and token "a1b2c3d4", runKey is
        // "stage77_1700000000000_a1b2c3d4".
        val runKey = "stage77_${now}_${shortToken}"
        // The default batch and record ids embed runKey, so each run makes fresh rows unless the
        // caller supplies these ids.
        val syncBatchId = input.optString("sync_batch_id", "stage77_batch_${runKey}")
        val dataType = input.optString("data_type", "stage77_data_lfr_bridge_runtime_test")
        val recordId = input.optString("record_id", "stage77_data_lfr_runtime_probe_${runKey}")
        // Network probing is on unless the caller turns it off, but its outcome only gates "ok"
        // when the next flag is set.
        val performNetworkCheck = input.optBoolean("perform_network_data_lfr_bridge_check", true)
        val networkRequiredForOk = input.optBoolean("network_required_for_ok", false)
        val expectedDataLfrMarker = input.optString(
            "expected_data_lfr_marker_table",
            "lk24h_data_lfr_v1231_versions"
        )
        // Same timestamp for the payload and the stored record
        val createdAt = nowIso()

        // The payload holds run_key and created_at_device, so its hash, and every key derived from
        // it, differs on each run even when record_id is reused.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("bridge_scope", BRIDGE_SCOPE)
            .put("expected_data_lfr_marker_table", expectedDataLfrMarker)
            .put("data_lfr_bridge_runtime_test_requested", true)
            .put("data_lfr_runtime_execution_requested", false)
            .put("data_lfr_purge_requested", false)
            .put("data_lfr_archive_worker_requested", false)
            .put("data_lfr_scheduler_worker_requested", false)
            .put("data_lfr_delete_after_receipt_execution_requested", false)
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
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", createdAt)

        // The hash is taken over the same serialized string stored in the record, so the readback
        // compare below checks the stored value against this exact text.
        val payloadHash = sha256(payload.toString())
        // Each key hashes the same record, hash and batch under its own prefix, which keeps the
        // receipt, readback and outbox keys apart for identical inputs.
        val receiptKey = sha256("stage77_receipt|$recordId|$payloadHash|$syncBatchId")
        val readbackKey = sha256("stage77_readback|$recordId|$payloadHash|$syncBatchId")
        val outboxKey = sha256("stage77_data_lfr_outbox|$recordId|$payloadHash|$syncBatchId")

        store.putRecord(
            dataType,
            recordId,
            "stage77_data_lfr_bridge_runtime_test_v1",
            payloadHash,
            payload.toString(),
            syncBatchId,
            createdAt
        )

        // A missing row yields null, and a row whose stored payload_hash differs counts as a miss
        // too.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // Both boolean arguments get the readback result, and the status text changes with it.
        store.saveReadback(
            readbackKey,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_DATA_LFR_BRIDGE_RUNTIME_PROBE_READBACK_OK" else "LOCAL_DATA_LFR_BRIDGE_RUNTIME_PROBE_READBACK_MISS",
            nowIso()
        )

        // The proof repeats the ids and hash so the receipt stored below and the server body carry
        // the same summary.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("bridge_scope", BRIDGE_SCOPE)
            .put("expected_data_lfr_marker_table", expectedDataLfrMarker)
            .put("local_readback_ok", localReadbackOk)
            .put("data_lfr_runtime_execution_requested", false)
            .put("data_lfr_purge_requested", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())

        // The receipt keeps its "proof ready" status even on a readback miss; only the trailing
        // detail text records the miss.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_DATA_LFR_BRIDGE_RUNTIME_PROOF_READY",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_READBACK_VERIFIED_NO_DATA_LFR_EXECUTION" else "LOCAL_DATA_LFR_BRIDGE_RUNTIME_PROBE_READBACK_MISS",
            null
        )

        // The server body carries the flags and the proof; safeFlagsOk later reads its flags back
        // from this object rather than from constants.
        val server = JSONObject()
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
            .put("bridge_scope", BRIDGE_SCOPE)
            .put("expected_data_lfr_marker_table", expectedDataLfrMarker)
            .put("data_lfr_bridge_runtime_test_requested", true)
            .put("data_lfr_runtime_execution_requested", false)
            .put("data_lfr_purge_requested", false)
            .put("data_lfr_archive_worker_requested", false)
            .put("data_lfr_scheduler_worker_requested", false)
            .put("data_lfr_delete_after_receipt_execution_requested", false)
            .put("proof", proof)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        // When probing is disabled a synthetic result with ok=false is used, so later steps record
        // the run as retryable or skipped, not acknowledged.
        val serverResult = if (performNetworkCheck) {
            postDataLfrProbe(ENDPOINT, server)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("reason", "perform_network_data_lfr_bridge_check_false")
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
        }

        val serverOk = serverResult.optBoolean("ok", false)
        // A missing or non-object "json" becomes empty, so the three server flags below fall to
        // their defaults.
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        // Only this flag defaults to false; the blocked and no-purge flags default to true, so a
        // server that omits them does not fail the network check.
        val dataLfrRuntimeProbeOk = serverJson.optBoolean("data_lfr_runtime_probe_ok", false)
        val dataLfrRuntimeExecutionBlocked = serverJson.optBoolean("data_lfr_runtime_execution_blocked", true)
        val dataLfrNoPurgeOk = serverJson.optBoolean("data_lfr_no_purge_ok", true)

        // The outbox row takes "message" first, then "error", then a fixed text. A skipped run or
        // a non-2xx reply has neither field and gets the fixed text; an exception supplies its
        // message.
        store.saveRetryOutbox(
            outboxKey,
            "DATA_LFR_BRIDGE_RUNTIME_TEST_FOUNDATION",
            server.toString(),
            if (serverOk) "DATA_LFR_BRIDGE_RUNTIME_PROBE_ACK_RECORDED" else "DATA_LFR_BRIDGE_RUNTIME_PROBE_RETRYABLE_OR_SKIPPED",
            if (serverOk) null else serverResult.optString("message", serverResult.optString("error", "data_lfr_bridge_runtime_not_verified")),
            nowIso()
        )

        // Unlike the outbox, the queue error reads only "error", so a network exception stores its
        // class name here.
        store.putQueueStatus(
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            if (serverOk) "DATA_LFR_BRIDGE_RUNTIME_PROBE_ACKED" else "DATA_LFR_BRIDGE_RUNTIME_PROBE_RETRYABLE_OR_SKIPPED",
            serverResult.toString(),
            if (serverOk) null else serverResult.optString("error", "data_lfr_bridge_runtime_not_verified"),
            nowIso()
        )

        // Each count checks the row written above by its key; a result of 0 or more than 1 fails
        // localProofOk.
        val recordRows = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val receiptRows = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackRows = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxRows = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))

        val localProofOk = recordRows == 1 &&
            receiptRows == 1 &&
            readbackRows == 1 &&
            outboxRows == 1 &&
            localReadbackOk

        // Since these values are set as literals above, this is true unless one of those puts is
        // edited; it re-checks the body actually built, not the intent.
        val safeFlagsOk = server.optBoolean("dry_run_only") &&
            server.optBoolean("report_only") &&
            !server.optBoolean("actual_delete") &&
            !server.optBoolean("server_delete_allowed") &&
            !server.optBoolean("server_business_mutation_allowed") &&
            !server.optBoolean("business_write_allowed") &&
            !server.optBoolean("production_delete_allowed") &&
            !server.optBoolean("real_canary_allowed") &&
            !server.optBoolean("real_arm_token_issued") &&
            !server.optBoolean("owner_go") &&
            !server.optBoolean("production_release_allowed") &&
            !server.optBoolean("data_lfr_runtime_execution_requested") &&
            !server.optBoolean("data_lfr_purge_requested") &&
            !server.optBoolean("data_lfr_archive_worker_requested") &&
            !server.optBoolean("data_lfr_scheduler_worker_requested") &&
            !server.optBoolean("data_lfr_delete_after_receipt_execution_requested")

        // With the requirement on, a 2xx reply still fails unless the server body sets
        // data_lfr_runtime_probe_ok to true.
        val networkRequiredOkValue = if (networkRequiredForOk) {
            serverOk && dataLfrRuntimeProbeOk && dataLfrRuntimeExecutionBlocked && dataLfrNoPurgeOk
        } else {
            true
        }

        val ok = localProofOk && safeFlagsOk && networkRequiredOkValue

        // The report includes the full serverResult, including raw text when the reply was not
        // JSON, so callers can inspect the server side without re-calling it.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("server_endpoint", ENDPOINT)
            .put("bridge_scope", BRIDGE_SCOPE)
            .put("expected_data_lfr_marker_table", expectedDataLfrMarker)
            .put("local_record_written_ok", recordRows == 1)
            .put("local_readback_ok", localReadbackOk)
            .put("local_proof_receipt_ok", receiptRows == 1)
            .put("local_readback_ledger_ok", readbackRows == 1)
            .put("outbox_retry_guard_ok", outboxRows == 1)
            .put("server_call_attempted", performNetworkCheck)
            .put("server_call_succeeded", serverOk)
            .put("data_lfr_runtime_probe_ok", dataLfrRuntimeProbeOk)
            .put("data_lfr_runtime_execution_blocked", dataLfrRuntimeExecutionBlocked)
            .put("data_lfr_no_purge_ok", dataLfrNoPurgeOk)
            .put("server_response", serverResult)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("data_lfr_bridge_runtime_test_requested", true)
            .put("data_lfr_runtime_execution_requested", false)
            .put("data_lfr_purge_requested", false)
            .put("data_lfr_archive_worker_requested", false)
            .put("data_lfr_scheduler_worker_requested", false)
            .put("data_lfr_delete_after_receipt_execution_requested", false)
            .put("server_delete_called", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Returns a JSON wrapper rather than throwing: ok, HTTP code and parsed body on a response, or
     * error class and message on an exception.
     */
    private fun postDataLfrProbe(path: String, jsonBody: JSONObject): JSONObject {
        // A trailing slash on the base is dropped so the path's own leading slash yields exactly
        // one separator.
        val endpoint = AppConfig.BASE_URL.trimEnd('/') + path
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", STAGE_NAME)
            setRequestProperty("X-LK24H-Dry-Run-Only", "1")
            // Both connect and read time out after 15000 ms, that is 15 seconds each, after which
            // the exception path reports the failure.
            connectTimeout = 15000
            readTimeout = 15000
        }

        return try {
            // Opening the output stream starts the request; any I/O failure here goes straight to
            // the catch block.
            connection.outputStream.buffered().use { os ->
                os.write(jsonBody.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = connection.responseCode
            val text = runCatching {
                // For non-2xx codes the error stream is read; if that is null, inputStream throws
                // and runCatching turns the body into an empty string.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // A body that is not a JSON object, including an empty one, is kept as {"raw": text}
            // so the caller still gets an object under "json".
            val parsed = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("raw", text) }
            // Success depends only on a 2xx code; the body's content is judged later in run.
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", parsed)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
        } catch (e: Exception) {
            // Any exception while writing, connecting or reading lands here, with ok=false and a
            // "network_error" message when the exception has none.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
        } finally {
            // Disconnect runs on every path, and any error from it is ignored so the result
            // already built is returned.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no rows; use closes
     * the cursor even on the early return.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        val db = store.readableDatabase
        db.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private fun nowIso(): String {
        // The pattern prints a literal Z, so the zone is set to UTC below to make that suffix
        // true.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Returns lowercase hex of the UTF-8 bytes' digest; 32 bytes at two characters each give 64
     * characters.
     */
    private fun sha256(value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(value.toByteArray(Charsets.UTF_8))
        // Java's formatter maps a negative Byte into 0..255 for %x, so every byte prints as
        // exactly two digits.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
