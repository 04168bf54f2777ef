/*
 * Runs a one-shot dry-run probe that builds a synthetic transit record, stores it in the local
 * offline store, and checks that the stored payload hash reads back unchanged. It then writes a
 * receipt, a delete dry-run status row and a retry outbox entry, each keyed by a SHA-256 over a
 * distinct prefix plus record id, payload hash and batch id. Optionally it POSTs the same flags to
 * a server dry-run endpoint, and records the outcome in the outbox and queue status. Finally it
 * counts the local rows it just wrote and folds them, the request flags and optionally the server
 * reply into one ok value. The payload hash must exist before any write, since every key and the
 * readback check derive from it.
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
 * Stage 76 — Server transit delete after receipt DRY-RUN only.
 *
 * This probe does NOT delete local data and does NOT call the production delete endpoints.
 * It can optionally post a dry-run request to /api/offline/stage76_transit_delete_after_receipt_dryrun.php;
 * every request it sends flags real server delete as not allowed and the runtime as LOCKED/OFF.
 */
object OfflineBridgeStage76TransitDeleteDryRunProbe {

    private const val STAGE = 76
    private const val STAGE_NAME = "OFFLINE_STAGE76_SERVER_TRANSIT_DELETE_AFTER_RECEIPT_DRYRUN"

    /**
     * Returns a report object rather than throwing; options that are null or malformed fall back
     * to defaults.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val db = OfflineBridgeStore(context)
        // Any parse failure, including JSON that is not an object, yields an empty object, so
        // every opt lookup below takes its default.
        val input = try { JSONObject(optionsJson ?: "{}") } catch (_: Throwable) { JSONObject() }
        val now = System.currentTimeMillis()
        // Produces keys like "stage76_<millis>_<first 8 UUID chars>", so record ids and every
        // hash-derived key differ on each run.
        val runKey = "stage76_" + now + "_" + UUID.randomUUID().toString().take(8)
        // Callers may pin a batch id; otherwise one is derived from runKey and is unique per run.
        val syncBatchId = input.optString("sync_batch_id", "stage76_batch_" + runKey)
        // Defaults are network call on, network not needed for ok, and dry-run requested.
        val performNetwork = input.optBoolean("perform_network_transit_check", true)
        val networkRequiredForOk = input.optBoolean("network_required_for_ok", false)
        val deleteDryRunRequested = input.optBoolean("delete_after_receipt_dryrun_requested", true)

        val recordId = "stage76_transit_record_" + runKey
        val dataType = input.optString("data_type", "stage76_server_transit_delete_after_receipt_dryrun")
        val createdAt = nowIso()
        val record = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("client_receipt_confirmed", true)
            .put("delete_after_receipt_dryrun_requested", deleteDryRunRequested)
            .put("delete_after_receipt_execution_requested", false)
            .put("delete_after_receipt_allowed", false)
            .put("delete_after_receipt_dryrun_allowed", true)
            .put("device_first_required", true)
            .put("server_storage_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", createdAt)

        val payloadJson = record.toString()
        // The hash is taken over the exact serialized text that is stored, so readback compares
        // against the same bytes' digest.
        val payloadHash = sha256(payloadJson)

        db.putRecord(dataType, recordId, "stage76_transit_delete_after_receipt_dryrun_v1", payloadHash, payloadJson, syncBatchId, createdAt)
        val readback = db.readOfflineRecord(dataType, recordId)
        // False when no row comes back or its stored payload_hash differs from the hash just
        // computed.
        val localReadbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        // The "stage76_readback|" prefix keeps this key distinct from the receipt, delete and
        // outbox keys built from the same three parts.
        val readbackKey = sha256("stage76_readback|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The same readback result is passed for both boolean arguments, and the status text is
        // chosen from it.
        db.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_TRANSIT_READBACK_OK" else "LOCAL_TRANSIT_READBACK_MISS", nowIso())

        val receiptKey = sha256("stage76_receipt|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The proof is stored in the receipt row and also embedded in the request body, so both
        // carry identical record id, hash and batch.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("client_receipt_confirmed", true)
            .put("delete_after_receipt_dryrun_requested", deleteDryRunRequested)
            .put("delete_after_receipt_execution_requested", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())
        db.putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, proof.toString(), "LOCAL_CLIENT_RECEIPT_CONFIRMED_DRYRUN", null, nowIso(), "LOCAL_RECEIPT_READY_FOR_DELETE_DRYRUN", null)

        val eligibilityKey = sha256("stage76_delete_dryrun|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // Only the status text depends on the dry-run request; the flags around it stay fixed.
        val actualDeleteStatus = if (deleteDryRunRequested) "WOULD_DELETE_AFTER_RECEIPT_DRYRUN_ONLY" else "NO_DELETE_DRYRUN_REQUESTED"
        // The count check further down matches this row only when the store writes actual_delete
        // as 0.
        db.putDeleteDryRunStatus(eligibilityKey, dataType, recordId, payloadHash, syncBatchId, deleteDryRunRequested, actualDeleteStatus, "Client receipt confirmed; server transit mode would clear transit copy only in future approved runtime. Stage76 records dry-run proof only.", null, nowIso())

        // mutationSafe below reads its flags back from this object, so removing or flipping a key
        // here changes the final ok.
        val requestBody = JSONObject()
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
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("client_receipt_confirmed", true)
            .put("delete_after_receipt_dryrun_requested", deleteDryRunRequested)
            .put("delete_after_receipt_execution_requested", false)
            .put("delete_after_receipt_allowed", false)
            .put("delete_after_receipt_dryrun_allowed", true)
            .put("delete_dryrun_scope", "TRANSIT_COPY_ONLY_DRYRUN_LEDGER")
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
            .put("proof", proof)

        val endpoint = "/api/offline/stage76_transit_delete_after_receipt_dryrun.php"
        // When the network step is skipped, the result has ok false and no "json" key, so the
        // server readiness flags below become false.
        val serverResult = if (performNetwork) postDryRun(endpoint, requestBody) else JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .put("reason", "perform_network_transit_check_false")
            .put("endpoint", endpoint)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)

        val serverOk = serverResult.optBoolean("ok", false)
        // A non-JSON reply was wrapped under "raw" by postDryRun, so it also leaves every server
        // flag at false.
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        val ackReady = serverJson.optBoolean("transit_delete_dryrun_ok", false)
        val readbackReady = serverJson.optBoolean("dryrun_readback_ok", false)
        // Either key reported true by the server counts as an executed delete.
        val realDeleteExecuted = serverJson.optBoolean("server_delete_executed", false) || serverJson.optBoolean("actual_delete", false)

        val outboxKey = sha256("stage76_transit_outbox|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The outbox error text prefers "message", then "error", then a fixed fallback; a non-2xx
        // HTTP reply has neither key, so it gets the fallback.
        db.saveRetryOutbox(outboxKey, "SERVER_TRANSIT_DELETE_AFTER_RECEIPT_DRYRUN", requestBody.toString(), if (serverOk) "SERVER_TRANSIT_DELETE_DRYRUN_ACK_RECORDED" else "SERVER_TRANSIT_DELETE_DRYRUN_RETRYABLE_OR_SKIPPED", if (serverOk) null else serverResult.optString("message", serverResult.optString("error", "server_transit_dryrun_not_verified")), nowIso())
        // The full server result is stored as text, so skipped, failed and acknowledged runs all
        // leave a queue row.
        db.putQueueStatus(dataType, recordId, payloadHash, syncBatchId, if (serverOk) "SERVER_TRANSIT_DELETE_DRYRUN_ACKED" else "SERVER_TRANSIT_DELETE_DRYRUN_RETRYABLE_OR_SKIPPED", serverResult.toString(), if (serverOk) null else serverResult.optString("error", "server_transit_dryrun_not_verified"), nowIso())

        // Each check expects exactly one row; because every key includes the per-run record id, a
        // count other than 1 means the write was lost or duplicated.
        val receiptExists = singleCount(db, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey)) == 1
        val deleteStatusExists = singleCount(db, "SELECT COUNT(*) FROM offline_delete_dryrun_status WHERE eligibility_key=? AND actual_delete=0", arrayOf(eligibilityKey)) == 1
        val outboxExists = singleCount(db, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey)) == 1
        // All four local writes must be confirmed; the server outcome is not part of this value.
        val localProofOk = localReadbackOk && receiptExists && deleteStatusExists && outboxExists

        // optBoolean returns false for a missing key, so a missing dry_run_only or report_only
        // fails this check while a missing negative flag passes it.
        val mutationSafe =
            requestBody.optBoolean("dry_run_only") &&
            requestBody.optBoolean("report_only") &&
            !requestBody.optBoolean("actual_delete") &&
            !requestBody.optBoolean("server_delete_allowed") &&
            !requestBody.optBoolean("server_business_mutation_allowed") &&
            !requestBody.optBoolean("business_write_allowed") &&
            !requestBody.optBoolean("production_delete_allowed") &&
            !requestBody.optBoolean("real_canary_allowed") &&
            !requestBody.optBoolean("real_arm_token_issued") &&
            !requestBody.optBoolean("owner_go") &&
            !requestBody.optBoolean("production_release_allowed") &&
            !requestBody.optBoolean("delete_after_receipt_execution_requested")

        val realServerDeleteSafe = !realDeleteExecuted
        // With defaults, the server is ignored: an unreachable server still gives ok when local
        // proof holds. With network_required_for_ok true, a 2xx reply, both server dry-run flags
        // and no reported delete are also needed.
        val finalOk = localProofOk && mutationSafe && (!networkRequiredForOk || (serverOk && ackReady && readbackReady && realServerDeleteSafe))

        return JSONObject()
            .put("ok", finalOk)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("server_endpoint", endpoint)
            .put("local_readback_ok", localReadbackOk)
            .put("local_delete_dryrun_receipt_ok", localProofOk)
            .put("server_call_attempted", performNetwork)
            .put("server_call_succeeded", serverOk)
            .put("server_transit_delete_dryrun_ok", ackReady)
            .put("server_dryrun_readback_ok", readbackReady)
            .put("server_delete_executed", realDeleteExecuted)
            .put("server_response", serverResult)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("delete_dryrun_scope", "TRANSIT_COPY_ONLY_DRYRUN_LEDGER")
            .put("delete_after_receipt_dryrun_requested", deleteDryRunRequested)
            .put("delete_after_receipt_execution_requested", false)
            .put("delete_after_receipt_allowed", false)
            .put("delete_after_receipt_dryrun_allowed", true)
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
     * Trailing slashes are trimmed from AppConfig.BASE_URL before appending, so a base ending in
     * "/" does not produce a double slash.
     */
    private fun postDryRun(endpoint: String, body: JSONObject): JSONObject {
        val url = AppConfig.BASE_URL.trimEnd('/') + endpoint
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Stage", STAGE_NAME)
        connection.setRequestProperty("X-LK24H-Dry-Run-Only", "1")
        // Both connect and read are capped at 15 seconds.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        // Exceptions from opening the stream, writing or reading the status are caught and turned
        // into an ok-false result carrying the exception class name.
        return try {
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.buffered().use { os ->
                os.write(payload)
                os.flush()
            }
            // Reading responseCode completes the request; a connection failure surfaces here as an
            // exception.
            val code = connection.responseCode
            val text = runCatching {
                // Non-2xx replies are read from errorStream, falling back to inputStream; if that
                // throws, runCatching yields empty text.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // Empty or unparseable text becomes {"raw": text} instead of failing the call.
            val parsed = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("raw", text) }
            // ok reflects only the HTTP status range, not anything in the body.
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", endpoint)
                .put("json", parsed)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("endpoint", endpoint)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
        } finally {
            // Disconnect runs on success and failure alike; any error it raises is ignored.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no rows; use closes
     * the cursor.
     */
    private fun singleCount(db: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        db.readableDatabase.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * A new formatter per call gives UTC time with millisecond precision and a literal Z suffix.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the digest is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
