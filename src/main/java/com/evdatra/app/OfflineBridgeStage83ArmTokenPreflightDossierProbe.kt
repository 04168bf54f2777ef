/*
 * Runs one report-only arm-token preflight check that writes a dossier record to the local offline
 * store, confirms it reads back, and can post the same dossier to a server endpoint. run builds a
 * payload of fixed blocked flags and hashes it. It then stores the record, a readback entry, a
 * receipt, a retry-outbox row and a queue status, in that order, with each ledger key derived from
 * the record id, payload hash and batch id. postDossier performs the HTTP POST and turns network
 * failures into a result object. run finally counts the rows it wrote, rechecks its own flags and
 * the server reply, and returns a summary whose ok needs every check to pass.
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
 * Stage 83 is report-only: it records arm-token preflight dossier evidence
 * without requesting, issuing or starting a real arm token.
 *
 * Hard limits: dry_run_only=true, report_only=true, actual_delete=false,
 * server_delete_allowed=false, owner_go_ready=false, owner_go=false,
 * real_canary_requested=false, real_canary_allowed=false,
 * real_canary_started=false, real_arm_token_requested=false,
 * real_arm_token_issued=false, production_release_allowed=false,
 * release_blocked=true, final_no_go=true and runtime_state remains
 * LOCKED/OFF.
 */
object OfflineBridgeStage83ArmTokenPreflightDossierProbe {

    private const val STAGE = 83
    private const val STAGE_NAME = "OFFLINE_STAGE83_ARM_TOKEN_PREFLIGHT_DOSSIER_NOT_ISSUED"
    private const val DOSSIER_SCOPE = "ARM_TOKEN_PREFLIGHT_DOSSIER_REPORT_ONLY_NOT_ISSUED"
    /**
     * Path appended to AppConfig.BASE_URL by postDossier, and echoed back in both the real and the
     * skipped server result.
     */
    private const val ENDPOINT = "/api/offline/stage83_arm_token_preflight_dossier_not_issued.php"

    /**
     * Returns the summary JSON instead of throwing for bad options or network failures; store and
     * database errors are not caught here.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A null, blank or unparsable options string all fall back to an empty object, so every
        // optX call below returns its default.
        val options = runCatching { optionsJson?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject() }.getOrDefault(JSONObject())
        val stamp = System.currentTimeMillis()
        // Milliseconds plus the first eight characters of a random UUID, which are the hex digits
        // before its first hyphen, so two runs in the same millisecond still get distinct keys.
        val runKey = "stage83_$stamp" + "_" + UUID.randomUUID().toString().take(8)
        val syncBatchId = options.optString("sync_batch_id", "stage83_batch_$runKey")
        // The POST is attempted by default, but because network_required_for_ok defaults to false,
        // a failed or skipped call does not by itself make ok false.
        val sendToServer = options.optBoolean("perform_network_preflight_check", true)
        val networkRequired = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage83_arm_token_preflight_dossier_not_issued")
        val demoRecordId = options.optString("record_id", "stage83_arm_token_preflight_dossier_$runKey")
        val createdAt = nowIso()

        // All safety flags are literals, so every run records the same blocked state; only ids,
        // run_key and timestamps vary between runs.
        val payload = JSONObject()
            .put("id", demoRecordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("readiness", JSONObject()
                .put("dossier_scope", DOSSIER_SCOPE)
                .put("dossier_status", "ARM_TOKEN_PREFLIGHT_DOSSIER_RECORDED_REPORT_ONLY_NOT_ISSUED")
                .put("arm_token_preflight_ready", false)
                .put("real_arm_token_issued", false)
                .put("owner_go_ready", false)
                .put("owner_go", false)
                .put("arm_token_blocked_reason", "NO_OWNER_GO_NO_DUAL_CONTROL_NO_REAL_CANARY_NO_PRODUCTION_RELEASE")
                .put("required_before_arm_token", "owner_go_dual_control_nonce_phrase_hash_real_canary_precheck_release_governance")
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("created_at_device", createdAt))
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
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
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", createdAt)

        // The payload is not changed between these two serializations, so the hash matches the
        // exact text stored. Because run_key and created_at are inside it, the hash and every key
        // derived from it differ on each run.
        val payloadHash = sha256(payload.toString())
        val payloadJson = payload.toString()
        store.putRecord(dataType, demoRecordId, "stage83_arm_token_preflight_dossier_not_issued_v1", payloadHash, payloadJson, syncBatchId, createdAt)
        val local = store.readOfflineRecord(dataType, demoRecordId)
        // A missing row (null) or a stored hash that differs from the one just written both give
        // false.
        val localReadbackOk = local != null && local.optString("payload_hash") == payloadHash
        // The same readback flag is passed twice below, and the status text records whether the
        // hash matched.
        val readbackKey = sha256("stage83_readback|$demoRecordId|$payloadHash|$syncBatchId")
        store.saveReadback(
            readbackKey,
            dataType,
            demoRecordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_ARM_TOKEN_PREFLIGHT_READBACK_OK_NOT_ISSUED" else "LOCAL_ARM_TOKEN_PREFLIGHT_READBACK_MISS",
            nowIso()
        )

        // The proof becomes the stored receipt body and is also embedded in the server payload, so
        // both sides see the same local_readback_ok value.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", demoRecordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())
        // Like the readback key, this is a SHA-256 over a prefixed join of record id, payload hash
        // and batch id, so it is fixed once those three are known.
        val receiptKey = sha256("stage83_receipt|$demoRecordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptKey,
            dataType,
            demoRecordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_ARM_TOKEN_PREFLIGHT_DOSSIER_PROOF_READY_NOT_ISSUED",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_READBACK_VERIFIED_ARM_TOKEN_NOT_ISSUED" else "LOCAL_ARM_TOKEN_PREFLIGHT_READBACK_MISS",
            null
        )

        // The readiness entry is the same JSONObject instance held by payload, not a rebuilt copy.
        val serverPayload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", demoRecordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("readiness", payload.getJSONObject("readiness"))
            .put("proof", proof)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")

        // A skipped call has ok=false and no "json" member, so both network checks fail when the
        // network is required.
        val server = if (sendToServer) postDossier(ENDPOINT, serverPayload) else JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .put("endpoint", ENDPOINT)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("production_release_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
        // ok reflects only an HTTP 2xx status or a skipped call; what the body says is judged
        // separately below.
        val serverOk = server.optBoolean("ok", false)
        // A reply that is not JSON arrives as {"raw": text}, so none of the keys read below are
        // present in it.
        val serverJson = server.optJSONObject("json") ?: JSONObject()
        val serverRecorded = serverJson.optBoolean("arm_token_preflight_dossier_recorded", false)
        // Every default is the allowed value, so an empty or missing reply passes. Only a server
        // that explicitly returns a forbidden value fails this check, for example {"owner_go":
        // true}, and that makes ok false even when the network is not required.
        val serverNoOwnerGoOk = !serverJson.optBoolean("owner_go_ready", false) &&
            !serverJson.optBoolean("owner_go", false) &&
            serverJson.optBoolean("release_blocked", true) &&
            serverJson.optBoolean("final_no_go", true) &&
            !serverJson.optBoolean("production_release_allowed", false) &&
            !serverJson.optBoolean("production_release_started", false) &&
            !serverJson.optBoolean("real_canary_allowed", false) &&
            !serverJson.optBoolean("real_canary_started", false) &&
            !serverJson.optBoolean("real_arm_token_issued", false)

        val outboxKey = sha256("stage83_arm_token_preflight_outbox|$demoRecordId|$payloadHash|$syncBatchId")
        // On failure the reason is taken from message, then error, then the fixed text; a skipped
        // call has neither, so it stores the fixed text.
        store.saveRetryOutbox(
            outboxKey,
            DOSSIER_SCOPE,
            serverPayload.toString(),
            if (serverOk) "ARM_TOKEN_PREFLIGHT_DOSSIER_ACK_RECORDED_NOT_ISSUED" else "ARM_TOKEN_PREFLIGHT_DOSSIER_RETRYABLE_OR_SKIPPED",
            if (serverOk) null else server.optString("message", server.optString("error", "arm_token_preflight_dossier_not_verified")),
            nowIso()
        )
        // Unlike the outbox, this reads only error, so a caught exception stores its class simple
        // name and a skipped call stores the fixed text.
        store.putQueueStatus(
            dataType,
            demoRecordId,
            payloadHash,
            syncBatchId,
            if (serverOk) "ARM_TOKEN_PREFLIGHT_ACKED_NOT_ISSUED" else "ARM_TOKEN_PREFLIGHT_RETRYABLE_OR_SKIPPED",
            server.toString(),
            if (serverOk) null else server.optString("error", "arm_token_preflight_dossier_not_verified"),
            nowIso()
        )

        // Each count checks that exactly the row just written exists under its derived key; zero
        // rows or duplicates both fail localOk below.
        val recordCount = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, demoRecordId))
        val receiptCount = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackCount = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxCount = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        val localOk = recordCount == 1 && receiptCount == 1 && readbackCount == 1 && outboxCount == 1 && localReadbackOk

        // optBoolean returns false for a missing key, so a flag that must be true fails the check
        // if it is absent, while a flag that must be false passes.
        val noBusinessMutationOk = serverPayload.optBoolean("dry_run_only") &&
            serverPayload.optBoolean("report_only") &&
            !serverPayload.optBoolean("owner_go_ready") &&
            !serverPayload.optBoolean("owner_go") &&
            serverPayload.optBoolean("release_blocked") &&
            serverPayload.optBoolean("final_no_go") &&
            !serverPayload.optBoolean("actual_delete") &&
            !serverPayload.optBoolean("server_delete_allowed") &&
            !serverPayload.optBoolean("server_business_mutation_allowed") &&
            !serverPayload.optBoolean("business_write_allowed") &&
            !serverPayload.optBoolean("production_delete_allowed") &&
            !serverPayload.optBoolean("real_canary_requested") &&
            !serverPayload.optBoolean("real_canary_allowed") &&
            !serverPayload.optBoolean("real_canary_started") &&
            !serverPayload.optBoolean("real_arm_token_requested") &&
            !serverPayload.optBoolean("real_arm_token_issued") &&
            !serverPayload.optBoolean("production_release_requested") &&
            !serverPayload.optBoolean("production_release_allowed") &&
            !serverPayload.optBoolean("production_release_started")

        // The server only has to answer and record the dossier when the network is required for ok.
        val networkOk = !(!serverOk && networkRequired)
        // With networkRequired=true, a 200 reply whose body lacks
        // arm_token_preflight_dossier_recorded gives networkOk=true but serverProofOk=false, so ok
        // is false. With networkRequired=false, both checks are true whatever the server did.
        val serverProofOk = !(!serverRecorded && networkRequired)
        val ok = localOk && noBusinessMutationOk && networkOk && serverProofOk && serverNoOwnerGoOk
        // The complete server result, including any HTTP code, error or raw body, is attached at
        // the end so the caller can see why a network check failed.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("db_version", 80)
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("local_proof_ok", localOk)
            .put("safe_flags_ok", noBusinessMutationOk)
            .put("server_call_attempted", sendToServer)
            .put("server_call_succeeded", serverOk)
            .put("server_dossier_recorded", serverRecorded)
            .put("server_no_owner_go_ok", serverNoOwnerGoOk)
            .put("record_rows", recordCount)
            .put("receipt_rows", receiptCount)
            .put("readback_rows", readbackCount)
            .put("outbox_rows", outboxCount)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("server_result", server)
    }

    /**
     * Builds the request URL, posts the payload, and wraps the status and parsed body with the
     * fixed blocked flags. Any exception becomes an ok=false object instead.
     */
    private fun postDossier(path: String, payload: JSONObject): JSONObject {
        // Trimming the trailing slashes means a base ending in '/' still joins the leading '/' of
        // path with a single slash.
        val url = AppConfig.BASE_URL.trimEnd('/') + path
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect and read each wait at most 8000 ms; a timeout raises an exception that
                // lands in the catch block.
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", "83")
            }
            // The output stream is closed before responseCode is read, so the full body is sent
            // before the reply is awaited.
            BufferedOutputStream(conn.outputStream).use { out -> out.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = runCatching {
                // For a non-2xx code the error stream is used. If that is null, the input stream
                // is tried; for an error status that normally throws, which runCatching turns into
                // an empty text.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            // Empty or non-JSON text cannot be parsed, so it is kept under raw; an empty body
            // becomes {"raw": ""}.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("raw", text))
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", json)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("owner_go_ready", false)
                .put("owner_go", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("production_release_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_arm_token_issued", false)
        } catch (ex: Exception) {
            // Failures while connecting, writing or reading the status end here with no http_code
            // and no json member, so run sees the dossier as not recorded.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", ex.javaClass.simpleName)
                .put("message", ex.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("owner_go_ready", false)
                .put("owner_go", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("production_release_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_arm_token_issued", false)
        } finally {
            // The connection is closed on both paths, and an exception from disconnect is
            // swallowed so it cannot replace the returned result.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no rows; the cursor is
     * closed by use in both cases.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) return c.getInt(0)
        }
        return 0
    }

    /**
     * Formats the current time in UTC with millisecond precision and a literal Z suffix; a new
     * formatter is built for each call.
     */
    private fun nowIso(): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    /**
     * Produces lowercase hex of the UTF-8 bytes. Each byte prints as exactly two digits, negative
     * bytes included, so the result is always 64 characters long.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
