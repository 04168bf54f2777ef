/*
 * Builds a per-entity data-handling policy report from optional JSON options, hashes it, can POST
 * it to an HTTP endpoint, and saves the report locally through OfflineBridgeStore. run parses the
 * options and maps each entity name through normalizeEntity. It then resolves each entity's flags
 * from admin_policy and derives a hash and decision key from the serialized policy plus the
 * current UTC time. The same effectivePolicy array goes into both the server payload and the
 * returned report. postJson runs only when post_to_server is true, and its failures are captured
 * rather than thrown.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object OfflineBridgeStage140PolicyEngineAutomationProbe {
    private const val STAGE = 140
    private const val STAGE_NAME = "OFFLINE_STAGE140_POLICY_ENGINE_AUTOMATION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage140_policy_engine_automation_locked_off"

    /**
     * Returns the report JSON; the only side effects are the optional network call and one local
     * saveRecord call.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Blank, null or malformed options all become an empty object, so every later opt call
        // falls back to its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        // With no entities array, five entities are checked: driver, store, order, trip and
        // message.
        val entities = options.optJSONArray("entities") ?: JSONArray().put("driver").put("store").put("order").put("trip").put("message")
        val adminPolicy = options.optJSONObject("admin_policy") ?: JSONObject()
        val effectivePolicy = JSONArray()
        for (index in 0 until entities.length()) {
            // Entries past the end or missing fall back to "unknown", which normalizeEntity leaves
            // as "unknown" and which blocks every allow flag below.
            val rawEntity = entities.optString(index, "unknown")
            val entity = normalizeEntity(rawEntity)
            // A nested object keyed by the entity wins; otherwise the whole admin_policy is read
            // as flat flags. For example, {"trip":{"device_first":false}} gives trip device_first
            // false, while order reads the outer object and keeps the default true.
            val mode = adminPolicy.optJSONObject(entity) ?: adminPolicy
            val serverPersistent = mode.optBoolean("server_persistent_allowed", false)
            val deviceFirst = mode.optBoolean("device_first", true)
            // Persistent storage overrides transit-only, so the two are never both true for one
            // entity.
            val serverTransitOnly = if (serverPersistent) false else mode.optBoolean("server_transit_only", true)
            // The cleanup flag depends only on four top-level option booleans, all of which must
            // be true, so it is the same for every entity in the run.
            effectivePolicy.put(JSONObject()
                .put("entity", entity)
                .put("entity_known", entity != "unknown")
                .put("device_first", deviceFirst)
                .put("server_transit_only", serverTransitOnly)
                .put("server_persistent_allowed", serverPersistent)
                .put("admin_policy_source", if (mode.length() > 0) "ADMIN_POLICY_PAYLOAD_EFFECTIVE_REPORT_ONLY" else "DEFAULT_DEVICE_FIRST_SERVER_TRANSIT_ONLY")
                .put("receipt_required", true)
                .put("readback_required", true)
                .put("checksum_required", true)
                .put("idempotency_required", true)
                .put("allow_device_local_save", entity != "unknown" && deviceFirst)
                .put("allow_shadow_sync", entity != "unknown")
                .put("allow_server_transit", entity != "unknown")
                .put("allow_server_persistent_by_policy", entity != "unknown" && serverPersistent)
                .put("allow_production_sync", false)
                .put("allow_business_write", false)
                .put("allow_actual_delete", false)
                .put("allow_server_delete", false)
                .put("allow_data_lfr_purge", false)
                .put("cleanup_candidate_policy_ready_report_only", options.optBoolean("receipt_ok", false) && options.optBoolean("readback_ok", false) && options.optBoolean("checksum_ok", false) && options.optBoolean("data_lfr_eligible", false))
                .put("blocked_reason", if (entity == "unknown") "UNKNOWN_ENTITY" else "PRODUCTION_AND_DELETE_LOCKED_OFF"))
        }
        // The policy is serialized in entity input order, so reordering the entities changes the
        // hash even when the decisions are the same.
        val decisionFingerprint = effectivePolicy.toString()
        val policyHash = sha256(decisionFingerprint)
        // The timestamp makes the key differ per run. Two runs in the same millisecond with
        // identical policy give the same key.
        val decisionKey = sha256("stage140|policy|$policyHash|$now")
        // Payload sent to the server; it carries the raw entities and admin_policy alongside the
        // derived policy, unlike the returned report.
        val serverPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE140")
            .put("system_package_name", "ob140_sys.zip")
            .put("app_package_name", "ob140_app.zip")
            .put("sql_cumulative_name", "ob140_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 139)
            .put("app_version_code", 460)
            .put("app_version_name", "460.0-offline-stage140-policy-engine-automation-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("entities", entities)
            .put("admin_policy", adminPolicy)
            .put("effective_policy", effectivePolicy)
            .put("policy_hash", policyHash)
            .put("policy_decision_key", decisionKey)
            .put("client_claims", JSONObject().put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false))
        val postToServer = options.optBoolean("post_to_server", false)
        val endpointUrl = options.optString("endpoint_url", "https://offline-sync.example".trimEnd('/') + "/api/offline/stage140_policy_engine_automation_locked_off.php")
        // Single POST attempt; its result yields both the response and the error message.
        val postResult = if (postToServer) runCatching { postJson(endpointUrl, serverPayload) } else null
        val serverResponse = postResult?.getOrNull()
        // On a thrown exception (timeout, bad URL, I/O), only its message is kept and reported as
        // network_error.
        val networkError = postResult?.exceptionOrNull()?.message
        // server_post_ok is true only when the server's JSON contains "ok": true; a missing
        // response yields a placeholder whose reason tells "not requested" apart from "failed".
        val output = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE140")
            .put("system_package_name", "ob140_sys.zip")
            .put("app_package_name", "ob140_app.zip")
            .put("sql_cumulative_name", "ob140_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 139)
            .put("app_version_code", 460)
            .put("app_version_name", "460.0-offline-stage140-policy-engine-automation-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("policy_engine_active", true)
            .put("admin_policy_engine_active", true)
            .put("server_policy_engine_active", true)
            .put("app_bridge_policy_engine_active", true)
            .put("default_device_first", true)
            .put("default_server_transit_only", true)
            .put("default_server_persistent_allowed", false)
            .put("effective_policy", effectivePolicy)
            .put("policy_hash", policyHash)
            .put("policy_decision_key", decisionKey)
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true).put("reason", if (postToServer) "post_failed" else "post_to_server_false"))
            .put("network_error", networkError)
            .put("auto_sync_shadow_active", true)
            .put("auto_sync_active", false)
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
            .put("open_blocker_count", 13)
            .put("cleared_blocker_count", 3)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("created_at", now)
        // The record is saved before local_proof_saved and local_proof_key are added, so the
        // stored string lacks those two fields.
        store.saveRecord(PROOF_TYPE, decisionKey, output.toString(), 0, 1, 1)
        return output.put("local_proof_saved", true).put("local_proof_key", decisionKey)
    }

    /**
     * Input is trimmed and lowercased with a fixed locale before matching, so " Orders " becomes
     * "order"; any name outside the alias lists becomes "unknown".
     */
    private fun normalizeEntity(raw: String): String = when (raw.trim().lowercase(Locale.US)) {
        "don_hang", "order", "orders" -> "order"
        "cuoc_xe", "trip", "trips" -> "trip"
        "tai_xe", "driver", "drivers" -> "driver"
        "cua_hang", "store", "stores", "shop" -> "store"
        "tin_nhan", "message", "messages", "messenger" -> "message"
        else -> "unknown"
    }

    /**
     * Never returns null. A JSON body is returned as parsed; any other body is wrapped with ok
     * derived from the status code.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 4500
            readTimeout = 4500
            // Required so the connection accepts a request body before outputStream is used.
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        }
        // Closing the writer flushes the body, which must happen before responseCode sends the
        // request and reads the status.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        val body = runCatching {
            // Non-2xx statuses are read from errorStream; if that is null or reading fails,
            // runCatching yields "{}".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("{}")
        // Example: a 502 with an HTML body gives {"ok":false,"http_code":502,"raw":"<html>…"}.
        return runCatching { JSONObject(body) }.getOrElse { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body) }
    }

    /**
     * Makes a new formatter on each call, as SimpleDateFormat is not thread-safe; output looks
     * like 2000-01-01T00:00:00.000Z in UTC.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
