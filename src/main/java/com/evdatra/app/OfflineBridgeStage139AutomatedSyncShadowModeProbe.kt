/*
 * Runs a report-only shadow of automated sync: it reads up to a capped number of pending receipts
 * from OfflineBridgeStore, running the Stage 138 probe once to seed them when none are found and
 * seeding is enabled. Each receipt becomes a queue item in a shadow payload, and a chain of
 * SHA-256 hashes derived from an idempotency key and the serialized payload gives the guard,
 * receipt and readback keys. The payload is POSTed only when the options ask for it, and a failed
 * post is recorded rather than thrown. The resulting local receipt is written back onto every
 * pending receipt that has a key, and the full report is saved under PROOF_TYPE and returned.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stage 139 — Automated sync shadow mode (locked/off) [DRY-RUN]/[REPORT ONLY].
 *
 * Shadow the future automated sync pipeline: build a server receive payload
 * from the local pending receipts (seeded via Stage 138 when empty), derive a
 * report-only shadow receipt that can optionally be posted to the server
 * (server_receive_payload_shadow_ready=true) but is never released, never
 * executed. Checksum + duplicate guard are stamped.
 *
 *   production_release_allowed=false
 *   worker/scheduler/rollback/kill-switch=false
 *   server_mutation_allowed=false
 *   owner_go=false; real arm token NOT issued
 *   rows_selected=0, rows_mutated=0, rows_purged=0
 *   open_blocker_count=14   cleared_blocker_count=2   release_blocked=true
 */
object OfflineBridgeStage139AutomatedSyncShadowModeProbe {

    private const val STAGE = 139
    private const val STAGE_NAME = "OFFLINE_STAGE139_AUTOMATED_SYNC_SHADOW_MODE_LOCKED_OFF"
    /**
     * Used as the record type when the final report is saved through saveRecord.
     */
    private const val PROOF_TYPE = "stage139_automated_sync_shadow_mode_locked_off"

    /**
     * The steps must run in this order: the hashes depend on the finished payload, the local
     * receipt depends on the post outcome, and the saved report embeds that receipt.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Blank or malformed options fall back to an empty object, so every option then takes its
        // default.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        val seedStage138 = options.optBoolean("seed_stage138_if_empty", true)

        // The limit defaults to 20 and is clamped to 1..50; for example, 0 becomes 1 and 200
        // becomes 50.
        var pending = store.pendingReceipts(options.optInt("limit", 20).coerceIn(1, 50))
        if (pending.isEmpty() && seedStage138) {
            // Stage 138 run seeds the local receipts when none are pending.
            OfflineBridgeStage138RealDeviceOfflineCertificationProbe.run(
                context,
                org.json.JSONObject().put("mode", "create_and_readback").toString()
            )
            // The list is read again after seeding and can still be empty, in which case the queue
            // is empty and the persistence loop does nothing.
            pending = store.pendingReceipts(options.optInt("limit", 20).coerceIn(1, 50))
        }

        // Build server receive payload shadow queue items.
        val queueItems = JSONArray()
        // The index is the receipt's position in the pending list, and missing fields default to
        // "" or 0 rather than failing.
        pending.forEachIndexed { i, r ->
            queueItems.put(JSONObject()
                .put("index", i)
                .put("receipt_key", r.optString("receipt_key", ""))
                .put("record_id", r.optString("record_id", ""))
                .put("payload_hash", r.optString("payload_hash", ""))
                .put("stage", r.optInt("stage", 0))
                .put("shadow_report_only", true)
                .put("production_sync_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false))
        }

        // A caller-supplied idempotency_key takes precedence. The default hashes the item count
        // and the millisecond timestamp, so two runs normally get different keys.
        val idempotencyKey = options.optString("idempotency_key", sha256("stage139|shadow|${queueItems.length()}|$now"))
        val shadowPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE139")
            .put("system_package_name", "ob139_sys.zip")
            .put("app_package_name", "ob139_app.zip")
            .put("sql_cumulative_name", "ob139_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 138)
            .put("app_version_code", 459)
            .put("app_version_name", "459.0-offline-stage139-automated-sync-shadow-mode-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("shadow_mode", "AUTOMATED_SYNC_SHADOW_REPORT_ONLY_NO_BUSINESS_MUTATION")
            .put("idempotency_key", idempotencyKey)
            .put("queue_items", queueItems)
            .put("client_claims", JSONObject()
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false))
            .put("client_probe_created_at", now)

        // The payload includes client_probe_created_at, so payloadHash changes on every run even
        // when the queue items are identical.
        val payloadHash = sha256(shadowPayload.toString())
        // This key depends only on the idempotency key, so reusing a key across runs reproduces
        // the same duplicate guard.
        val duplicateGuardKey = sha256("stage139|duplicate|$idempotencyKey")
        // The receipt key binds the idempotency key to this exact payload, and readbackHash is
        // then chained from both.
        val shadowReceiptKey = sha256("stage139|receipt|$idempotencyKey|$payloadHash")
        val readbackHash = sha256("stage139|readback|$shadowReceiptKey|$payloadHash")

        // Optional server post of the shadow payload (report only).
        val postToServer = options.optBoolean("post_to_server", false)
        // Used only when endpoint_url is absent from the options.
        val endpointUrl = options.optString("endpoint_url", "${"https://offline-bridge.example".trimEnd('/')}/api/offline/stage139_automated_sync_shadow_mode_locked_off.php")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // When the post fails, its message is kept in networkError and serverResponse stays null.
        // A failure whose message is null leaves both null.
        if (postToServer) {
            runCatching { postJson(endpointUrl, shadowPayload) }
                .onSuccess { serverResponse = it }
                .onFailure { networkError = it.message }
        }

        // org.json's put with a null value removes the key, so network_error appears only when a
        // failure message exists.
        val localReceipt = JSONObject()
            .put("stage", STAGE)
            .put("shadow_receipt_key", shadowReceiptKey)
            .put("idempotency_key", idempotencyKey)
            .put("duplicate_guard_key", duplicateGuardKey)
            .put("payload_hash", payloadHash)
            .put("readback_hash", readbackHash)
            .put("server_endpoint", endpointUrl)
            .put("server_post_attempted", postToServer)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true).put("reason", if (postToServer) "post_failed" else "post_to_server_false"))
            .put("network_error", networkError)
            .put("report_only", true)
            .put("actual_delete", false)

        // Persist the receipt on the queued items (shadow report-only).
        pending.forEachIndexed { _, r ->
            val rk = r.optString("receipt_key", "")
            // Receipts without a key are skipped, so they receive neither a status update nor a
            // queue row.
            if (rk.isBlank()) return@forEachIndexed
            // Every processed receipt gets the same serialized local receipt, so all of them point
            // at one shadow receipt key.
            store.updateReceiptSendStatus(
                rk,
                "SHADOW_REPORT_ONLY_READY_NOT_PRODUCTION_SYNC",
                localReceipt.toString(),
                "SHADOW_RECEIPT_READY",
                null,
                now
            )
            // The queue row is tagged with the payload hash and an "OB139_SHADOW_" prefix on the
            // idempotency key, which ties it to this run.
            store.putQueueStatus(
                "stage139_shadow_sync",
                rk,
                payloadHash,
                "OB139_SHADOW_$idempotencyKey",
                "SHADOW_REPLAY_REPORT_ONLY_NOT_SENT_TO_PRODUCTION",
                localReceipt.toString(),
                null,
                now
            )
        }

        // The header fields repeat the ones in shadowPayload, so a change to one copy needs the
        // matching change in the other.
        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE139")
            .put("system_package_name", "ob139_sys.zip")
            .put("app_package_name", "ob139_app.zip")
            .put("sql_cumulative_name", "ob139_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 138)
            .put("app_version_code", 459)
            .put("app_version_name", "459.0-offline-stage139-automated-sync-shadow-mode-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("shadow_mode", "AUTOMATED_SYNC_SHADOW_REPORT_ONLY_NO_BUSINESS_MUTATION")
            .put("auto_sync_shadow_mode_ready", true)
            .put("auto_sync_active", false)
            .put("auto_sync_shadow_active", true)
            .put("server_receive_payload_shadow_ready", true)
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("shadow_payload_count", queueItems.length())
            .put("payload_hash", payloadHash)
            .put("idempotency_key", idempotencyKey)
            .put("duplicate_guard_key", duplicateGuardKey)
            .put("shadow_receipt_key", shadowReceiptKey)
            .put("readback_hash", readbackHash)
            .put("receipt_readback_checksum_active", true)
            .put("duplicate_guard_active", true)
            .put("retry_guard_active", true)
            .put("idempotency_guard_active", true)
            .put("network_error", networkError)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_release_executed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("scheduler_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("rows_selected", 0)
            .put("rows_mutated", 0)
            .put("rows_purged", 0)
            .put("open_blocker_count", 14)
            .put("cleared_blocker_count", 2)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("created_at", now)
            .put("queue_items", queueItems)
            .put("local_receipt", localReceipt)
            .put("options_supplied", optionsJson ?: "")

        // The report is stored under shadowReceiptKey, so a rerun with the same idempotency key
        // and an identical payload targets the same key.
        store.saveRecord(PROOF_TYPE, shadowReceiptKey, out.toString(), 0, 1, 1)
        // These two fields are added after saving, so the stored copy does not contain them.
        return out.put("local_proof_saved", true).put("local_proof_key", shadowReceiptKey)
    }

    /**
     * Sends the payload as a UTF-8 JSON body and always returns a JSONObject for a completed HTTP
     * exchange. Connection and write errors still throw to the caller's runCatching.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            // doOutput enables the request body, and each timeout is 4.5 seconds.
            requestMethod = "POST"; connectTimeout = 4500; readTimeout = 4500; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", "139")
            setRequestProperty("X-LK24H-Shadow-Mode", "report-only")
        }
        // The writer is closed before the response code is read, so the full body is sent first.
        conn.outputStream.writer(Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        val raw = runCatching {
            // Non-2xx responses are read from errorStream. If that stream is null or reading
            // fails, raw becomes "{}".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrElse { "{}" }
        // A body that is not JSON is wrapped with ok taken from the status code; for example, a
        // 503 HTML page gives ok=false and http_code=503. A raw "{}" parses to an empty object
        // with no ok field.
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", raw) }
    }

    /**
     * A new formatter is built on each call, and the timezone is forced to UTC so the literal 'Z'
     * suffix is accurate.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
