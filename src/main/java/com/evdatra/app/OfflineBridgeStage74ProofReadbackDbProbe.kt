/*
 * Runs one proof cycle against the offline store and an optional server endpoint. It builds a
 * payload, stores it, reads it back and compares its SHA-256 hash, then writes a readback ledger
 * entry and a receipt. If enabled, it POSTs a proof request and records the outcome in a retry
 * outbox and the queue status. Finally it counts the rows each local write produced and combines
 * those counts, the request's flags and, optionally, the server's answer into one ok flag. All
 * persistent state lives in OfflineBridgeStore; run is the only public member and calls the
 * private helpers in sequence.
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

object OfflineBridgeStage74ProofReadbackDbProbe {
    private const val STAGE = 74
    private const val STAGE_NAME = "OFFLINE_STAGE74_PROOF_READBACK_DB_WRITE_READBACK"
    /**
     * Appended to AppConfig.BASE_URL after trailing slashes are trimmed from the base, so a base
     * ending in '/' still yields a single slash before "api".
     */
    private const val ENDPOINT = "/api/offline/stage74_proof_readback_db_write.php"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A null, blank or malformed optionsJson becomes an empty object, so every option below
        // takes its default instead of throwing.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())

        val createdAt = nowIso()
        // Milliseconds plus the first 8 characters of a random UUID, e.g. "stage74_<millis>_<8 hex
        // chars>"; it also suffixes the default recordId and syncBatchId, so a call without
        // options writes a fresh record.
        val runKey = "stage74_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val dataType = options.optString("data_type", "stage74_proof_readback")
        val recordId = options.optString("record_id", "stage74_record_$runKey")
        val syncBatchId = options.optString("sync_batch_id", "stage74_batch_$runKey")
        // Network write defaults to on, but network_required_for_ok defaults to false, so by
        // default a server failure does not fail the overall result.
        val serverNetwork = options.optBoolean("perform_network_write_readback", true)
        val requireServerOk = options.optBoolean("network_required_for_ok", false)

        // Write the local record, then verify it can be read back.
        val localPayload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("sync_batch_id", syncBatchId)
            .put("local_status", "LOCAL_READY_FOR_STAGE74_PROOF_DB_WRITE_READBACK")
            .put("proof_write_scope", "SERVER_PROOF_TABLE_ONLY")
            .put("stored_at_device", createdAt)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)

        // The payload embeds run_key and stored_at_device, so the hash differs on every run even
        // when the caller fixes record_id and sync_batch_id; all keys derived from it below are
        // therefore per-run.
        val localPayloadHash = sha256(localPayload.toString())
        store.putRecord(dataType, recordId, "stage74_proof_readback_db_write_v1", localPayloadHash, localPayload.toString(), syncBatchId, createdAt)

        // Readback succeeds only if the store returns a row whose "payload_hash" equals the hash
        // just written; a missing row gives null and false.
        val local = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = local != null && local.optString("payload_hash") == localPayloadHash
        // The ledger, receipt and outbox keys hash the same four fields under different prefixes,
        // so each table gets its own key that is stable for identical inputs.
        val localReadbackKey = sha256("stage74_local_readback|$dataType|$recordId|$localPayloadHash|$syncBatchId")
        // localReadbackOk is passed for two separate boolean arguments, and the status text
        // mirrors it.
        store.saveReadback(localReadbackKey, dataType, recordId, localPayloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_READBACK_OK" else "LOCAL_READBACK_MISS", nowIso())

        // The proof object is stored in the local receipt and also nested inside the server
        // request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", localPayloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("proof_type", "SERVER_DB_PROOF_WRITE_READBACK_SAFE")
            .put("proof_write_scope", "SERVER_PROOF_TABLE_ONLY")
            .put("local_readback_ok", localReadbackOk)
            .put("server_endpoint", "/api/offline/stage74_proof_readback_db_write.php")
            .put("proof_created_at_device", nowIso())
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)

        val receiptKey = sha256("stage74_local_receipt|$dataType|$recordId|$localPayloadHash|$syncBatchId")
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            localPayloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_PROOF_READY_FOR_SERVER_DB_WRITE_READBACK",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_READBACK_VERIFIED" else "LOCAL_READBACK_MISS",
            null
        )

        // The request repeats the proof's identifying fields at top level next to the nested
        // proof, so the endpoint can read them either way.
        val request = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", localPayloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("proof", proof)
            .put("readback_requested", true)
            .put("proof_db_write_requested", true)
            .put("proof_write_scope", "SERVER_PROOF_TABLE_ONLY")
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

        // The skipped branch returns a synthetic result with ok false and no "json" key, so every
        // server field read below falls back to false or empty.
        val serverResult = if (serverNetwork) postProofReadback(ENDPOINT, request) else JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .put("reason", "perform_network_write_readback_false")
            .put("endpoint", ENDPOINT)
            .put("proof_db_write_requested", true)
            .put("dry_run_only", true)
            .put("actual_delete", false)

        val serverAttempted = serverNetwork
        val serverOk = serverResult.optBoolean("ok", false)
        // Server-reported fields come from the "json" object that postProofReadback attaches; it
        // is absent on skip or exception, giving an empty object.
        val server = serverResult.optJSONObject("json") ?: JSONObject()
        val serverReadbackOk = server.optBoolean("server_readback_ok", false)
        val serverProofWriteOk = server.optBoolean("server_proof_write_ok", false)
        val serverProofKey = server.optString("proof_key", "")

        val outboxKey = sha256("stage74_outbox|$dataType|$recordId|$localPayloadHash|$syncBatchId")
        // The full request JSON is kept for resending. lastError tries "message" (set only on the
        // exception path), then "error", then the default; an HTTP error response or a skip sets
        // neither, so it records "server_db_proof_not_verified".
        store.saveRetryOutbox(
            outboxKey = outboxKey,
            actionType = "SERVER_DB_PROOF_WRITE_READBACK_SAFE",
            payloadJson = request.toString(),
            status = if (serverOk) "SERVER_DB_PROOF_READBACK_ACK_RECORDED" else "SERVER_DB_PROOF_READBACK_RETRYABLE_OR_SKIPPED",
            lastError = if (serverOk) null else serverResult.optString("message", serverResult.optString("error", "server_db_proof_not_verified")),
            updatedAt = nowIso()
        )

        // Unlike the outbox, the error here reads only "error", so an exception yields
        // "stage74_server_db_proof_call_failed" rather than the exception message.
        store.putQueueStatus(
            dataType,
            recordId,
            localPayloadHash,
            syncBatchId,
            if (serverOk) "SERVER_DB_PROOF_READBACK_ACKED" else "SERVER_DB_PROOF_READBACK_RETRYABLE_OR_SKIPPED",
            serverResult.toString(),
            if (serverOk) null else serverResult.optString("error", "server_db_proof_not_verified"),
            nowIso()
        )

        // Counts run after every write. Each must equal exactly 1: 0 means the write did not land,
        // and more than 1 means duplicate rows under the key.
        val localReadbackCount = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val localReceiptCount = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val localReadbackLedgerCount = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(localReadbackKey))
        val outboxCount = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))

        val localOk = localReadbackCount == 1 && localReceiptCount == 1 && localReadbackLedgerCount == 1 && outboxCount == 1 && localReadbackOk
        // The flags are read back from the request object rather than from literals, so changing
        // any flag in the request builder flips this to false and fails the run.
        val safeFlagsOk =
            request.optBoolean("dry_run_only") &&
            request.optBoolean("report_only") &&
            !request.optBoolean("actual_delete") &&
            !request.optBoolean("server_delete_allowed") &&
            !request.optBoolean("server_business_mutation_allowed") &&
            !request.optBoolean("business_write_allowed") &&
            !request.optBoolean("production_delete_allowed") &&
            !request.optBoolean("real_canary_allowed") &&
            !request.optBoolean("owner_go") &&
            !request.optBoolean("production_release_allowed")

        // A server proof counts only with a successful HTTP exchange, both server booleans true
        // and a non-blank proof_key.
        val serverProofOk = serverOk && serverProofWriteOk && serverReadbackOk && serverProofKey.isNotBlank()
        // Example: with requireServerOk false and the server unreachable, the result is ok when
        // all four counts are 1, local readback matched and the flags hold.
        val stage74Ok = localOk && safeFlagsOk && (!requireServerOk || serverProofOk)

        // The returned report echoes identifiers, each local check and the raw server result, so a
        // caller can see which condition failed when ok is false.
        return JSONObject()
            .put("ok", stage74Ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", localPayloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("server_endpoint", "/api/offline/stage74_proof_readback_db_write.php")
            .put("local_record_written_ok", localReadbackCount == 1)
            .put("local_readback_ok", localReadbackOk)
            .put("local_proof_receipt_ok", localReceiptCount == 1)
            .put("local_readback_ledger_ok", localReadbackLedgerCount == 1)
            .put("outbox_retry_guard_ok", outboxCount == 1)
            .put("server_call_attempted", serverAttempted)
            .put("server_call_succeeded", serverOk)
            .put("server_proof_write_ok", serverProofWriteOk)
            .put("server_readback_ok", serverReadbackOk)
            .put("proof_key", serverProofKey)
            .put("server_response", serverResult)
            .put("network_required_for_ok", requireServerOk)
            .put("proof_db_write_requested", true)
            .put("proof_write_scope", "SERVER_PROOF_TABLE_ONLY")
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

    private fun postProofReadback(endpoint: String, payload: JSONObject): JSONObject {
        // Building the URL and opening the connection happen before the try, so exceptions from
        // these steps propagate out of run instead of becoming an error result.
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + endpoint)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", STAGE_NAME)
            setRequestProperty("X-LK24H-Dry-Run-Only", "1")
            connectTimeout = 15000
            readTimeout = 15000
        }

        return try {
            // Writing the body opens the connection; connect and write failures land in the catch
            // below.
            BufferedOutputStream(conn.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }
            val code = conn.responseCode
            val body = runCatching {
                // For non-2xx codes the error stream is used; if it is null, inputStream is tried,
                // and if that throws, runCatching turns the body into "".
                val input = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                input.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // A non-JSON or empty body gives null, which forces ok to false and stores an empty
            // "json".
            val json = runCatching { JSONObject(body) }.getOrNull()
            // ok needs both a 2xx code and "ok": true in the body; e.g. HTTP 200 with {"ok":false}
            // yields false.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("endpoint", endpoint)
                .put("proof_db_write_requested", true)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("raw", body.take(4096))
                .put("json", json ?: JSONObject())
        } catch (e: Exception) {
            // Any exception after the connection opens (timeout after 15 s, I/O failure) becomes
            // this result, whose "message" the outbox records as lastError.
            JSONObject()
                .put("ok", false)
                .put("endpoint", endpoint)
                .put("error", "stage74_server_db_proof_call_failed")
                .put("message", e.message ?: "unknown")
                .put("proof_db_write_requested", true)
                .put("dry_run_only", true)
                .put("actual_delete", false)
        } finally {
            // Disconnect runs on both paths, and its own failure is swallowed so it cannot replace
            // the returned result.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Reads the first column of the first row; an empty cursor yields 0, which fails the
     * exactly-one checks in run.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private fun nowIso(): String {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe; the UTC
        // zone makes the literal 'Z' suffix accurate.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, giving a 64-character string used for hashes
        // and row keys.
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
