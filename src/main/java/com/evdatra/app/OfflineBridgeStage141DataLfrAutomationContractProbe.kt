/*
 * Classifies a list of data-cleanup candidates as eligible or blocked and produces a dry-run
 * report, without deleting or changing any candidate data. run parses the options and passes each
 * candidate through classify, which normalizes the entity name and checks ten boolean conditions.
 * It then hashes the classified array into a contract hash and a time-salted key, optionally POSTs
 * a payload through postJson, and builds a proof object that is saved locally under that key and
 * returned. The object holds no mutable state, and each call creates its own store and timestamp.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.collections.joinToString
import kotlin.io.use
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stage 141 - OFFLINE_STAGE141_DATA_LFR_AUTOMATION_CONTRACT_LOCKED_OFF
 *
 * Locked/off Data/LFR automation contract. This stage does not purge, does not
 * delete, does not mutate data, and turns the Data/LFR cleanup contract into a
 * dry-run classifier/report only.
 */
object OfflineBridgeStage141DataLfrAutomationContractProbe {
    private const val STAGE = 141
    private const val STAGE_NAME = "OFFLINE_STAGE141_DATA_LFR_AUTOMATION_CONTRACT_LOCKED_OFF"
    /**
     * Record type passed to saveRecord; together with the per-run contract key it identifies each
     * saved proof.
     */
    private const val PROOF_TYPE = "stage141_data_lfr_automation_contract_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Blank or malformed options JSON falls back to an empty object, so every option takes its
        // default: the built-in candidates and no server post.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        // When "candidates" is missing or is not an array, the three samples are used. Each sample
        // has receipt, readback and checksum set to false, so all three classify as blocked.
        val candidatesInput = options.optJSONArray("candidates") ?: defaultCandidates()
        val classified = JSONArray()
        var eligible = 0
        var blocked = 0
        for (i in 0 until candidatesInput.length()) {
            // A non-object entry becomes a placeholder with entity "unknown", which always fails
            // entity_known and counts as blocked. For example, a number at index 2 gets the ref
            // invalid_candidate_2.
            val item = candidatesInput.optJSONObject(i) ?: JSONObject().put("entity", "unknown").put("entity_ref", "invalid_candidate_$i")
            val result = classify(item)
            // Each candidate increments exactly one counter, so eligible plus blocked equals the
            // number of input entries.
            if (result.getBoolean("eligible_report_only")) eligible++ else blocked++
            classified.put(result)
        }

        // The hash covers every classified result, including its embedded candidate_payload. The
        // key adds the millisecond timestamp, so identical inputs run at different times produce
        // different keys.
        val contractHash = sha256(classified.toString())
        val contractKey = sha256("stage141|data_lfr_contract|$contractHash|$now")

        // The server payload repeats the fixed stage metadata and carries both the raw input and
        // the classification. Every client claim is hard-coded to false.
        val serverPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE141")
            .put("system_package_name", "ob141_sys.zip")
            .put("app_package_name", "ob141_app.zip")
            .put("sql_cumulative_name", "ob141_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 140)
            .put("app_version_code", 461)
            .put("app_version_name", "461.0-offline-stage141-data-lfr-automation-contract-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("candidates", candidatesInput)
            .put("classified_candidates", classified)
            .put("contract_hash", contractHash)
            .put("contract_key", contractKey)
            .put("client_claims", JSONObject()
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
            )

        val postToServer = options.optBoolean("post_to_server", false)
        // An endpoint_url option replaces the whole URL. Otherwise the default base is stripped of
        // trailing slashes and the stage path is appended.
        val endpointUrl = options.optString("endpoint_url", "https://app-server.example".trimEnd('/') + "/api/offline/stage141_data_lfr_automation_contract_locked_off.php")
        var postResult: JSONObject? = null
        var postError: String? = null
        if (postToServer) {
            // Connection, write or parse exceptions are caught here, so run still returns a proof.
            // On failure postResult stays null and only the message is kept. Non-2xx replies do
            // not throw and come back as a result object.
            val postResultAndError = runCatching { postJson(endpointUrl, serverPayload) }
            postResult = postResultAndError.getOrNull()
            postError = postResultAndError.exceptionOrNull()?.message
        }

        // Counts come from the loop, and every safety flag is a constant. server_post_ok is true
        // only if the server JSON contains ok=true. With org.json, put with a null value removes
        // the key, so network_error is absent when there was no error.
        val proof = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE141")
            .put("system_package_name", "ob141_sys.zip")
            .put("app_package_name", "ob141_app.zip")
            .put("sql_cumulative_name", "ob141_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 140)
            .put("app_version_code", 461)
            .put("app_version_name", "461.0-offline-stage141-data-lfr-automation-contract-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("data_lfr_contract_active", true)
            .put("offline_bridge_candidate_generation_active", true)
            .put("data_lfr_candidate_receive_active", true)
            .put("data_lfr_classification_active", true)
            .put("data_lfr_eligible_blocked_split_active", true)
            .put("data_lfr_dry_run_report_only", true)
            .put("candidate_count", classified.length())
            .put("eligible_count", eligible)
            .put("blocked_count", blocked)
            .put("classified_candidates", classified)
            .put("contract_hash", contractHash)
            .put("contract_key", contractKey)
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", postResult?.optBoolean("ok", false) ?: false)
            .put("server_response", postResult ?: JSONObject().put("not_posted", true).put("reason", if (postToServer) "post_failed" else "post_to_server_false"))
            .put("network_error", postError)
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
            .put("rows_selected", classified.length())
            .put("rows_mutated", 0)
            .put("rows_purged", 0)
            .put("open_blocker_count", 12)
            .put("cleared_blocker_count", 4)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("created_at", now)

        // The proof is stored before local_proof_saved and local_proof_key are added, so the saved
        // copy lacks those two fields while the returned object has them.
        store.saveRecord(PROOF_TYPE, contractKey, proof.toString(), 0, 1, 1)
        return proof.put("local_proof_saved", true).put("local_proof_key", contractKey)
    }

    private fun defaultCandidates(): JSONArray = JSONArray()
        .put(JSONObject().put("entity", "order").put("entity_ref", "stage141_order_sample").put("device_saved_ok", true).put("receipt_ok", false).put("readback_ok", false).put("checksum_ok", false))
        .put(JSONObject().put("entity", "trip").put("entity_ref", "stage141_trip_sample").put("device_saved_ok", true).put("receipt_ok", false).put("readback_ok", false).put("checksum_ok", false))
        .put(JSONObject().put("entity", "message").put("entity_ref", "stage141_message_sample").put("device_saved_ok", true).put("receipt_ok", false).put("readback_ok", false).put("checksum_ok", false))

    private fun classify(item: JSONObject): JSONObject {
        // Entity falls back from "entity" to "entity_type" to "unknown". The ref falls back from
        // "entity_ref" to local_id, then server_ref, then unknown_ref.
        val entity = normalizeEntity(item.optString("entity", item.optString("entity_type", "unknown")))
        val entityRef = item.optString("entity_ref", item.optString("local_id", item.optString("server_ref", "unknown_ref")))
        // Evidence flags such as device_saved_ok and checksum_ok default to false and must be
        // asserted to pass. idempotency_ok, duplicate_free and admin_policy_allows default to
        // true. pending_retry and conflict are inverted, so an absent key passes.
        val checks = JSONObject()
            .put("entity_known", entity != "unknown")
            .put("device_saved_ok", item.optBoolean("device_saved_ok", false))
            .put("receipt_ok", item.optBoolean("receipt_ok", false))
            .put("readback_ok", item.optBoolean("readback_ok", false))
            .put("checksum_ok", item.optBoolean("checksum_ok", false))
            .put("idempotency_ok", item.optBoolean("idempotency_ok", true))
            .put("duplicate_free", item.optBoolean("duplicate_free", true))
            .put("no_pending_retry", !item.optBoolean("pending_retry", false))
            .put("no_conflict", !item.optBoolean("conflict", false))
            .put("admin_policy_allows", item.optBoolean("admin_policy_allows", true))

        val blockers = JSONArray()
        // Checks are read in this fixed order, and each false one adds NAME_FAILED. For example,
        // the order sample yields RECEIPT_OK_FAILED, READBACK_OK_FAILED and CHECKSUM_OK_FAILED.
        for (name in listOf("entity_known", "device_saved_ok", "receipt_ok", "readback_ok", "checksum_ok", "idempotency_ok", "duplicate_free", "no_pending_retry", "no_conflict", "admin_policy_allows")) {
            if (!checks.optBoolean(name, false)) blockers.put("${name.uppercase(Locale.US)}_FAILED")
        }
        // A candidate is eligible only when all ten checks pass.
        val isEligible = blockers.length() == 0
        // The key includes the full item text, so two candidates with the same entity and ref but
        // different flags get different keys.
        val candidateKey = sha256("stage141|candidate|$entity|$entityRef|${item}")
        // Eligibility affects only the classification, status, reason and allow_cleanup_candidate
        // fields. Actual delete and purge are false for every candidate, and handoff is always
        // true.
        return JSONObject()
            .put("candidate_key", candidateKey)
            .put("entity", entity)
            .put("entity_ref", entityRef)
            .put("classification", if (isEligible) "ELIGIBLE_DRY_RUN_REPORT_ONLY" else "BLOCKED_DRY_RUN_REPORT_ONLY")
            .put("eligible_report_only", isEligible)
            .put("blocked_reason", if (isEligible) "NONE_DRY_RUN_ONLY_PURGE_STILL_LOCKED" else blockers.joinJsonArray())
            .put("data_lfr_status", if (isEligible) "DATA_LFR_RECEIVED_ELIGIBLE_DRY_RUN" else "DATA_LFR_RECEIVED_BLOCKED_DRY_RUN")
            .put("checks", checks)
            .put("allow_cleanup_candidate", isEligible)
            .put("allow_data_lfr_handoff", true)
            .put("allow_actual_server_delete", false)
            .put("allow_actual_purge", false)
            .put("purge_blocked_reason", "STAGE141_REPORT_ONLY_NO_CANARY_NO_OWNER_GO")
            .put("candidate_payload", item)
    }

    /**
     * Flattens the blocker names into one comma-separated string, such as "A_FAILED,B_FAILED", for
     * the blocked_reason field.
     */
    private fun JSONArray.joinJsonArray(): String {
        val list = ArrayList<String>()
        for (i in 0 until length()) list.add(optString(i))
        return list.joinToString(",")
    }

    /**
     * Trims and lowercases with Locale.US so that " Orders " maps to "order". The listed synonyms
     * collapse to five canonical entities, and anything else becomes "unknown", which fails
     * entity_known.
     */
    private fun normalizeEntity(input: String): String = when (input.trim().lowercase(Locale.US)) {
        "order", "orders", "don_hang" -> "order"
        "trip", "trips", "cuoc_xe" -> "trip"
        "message", "messages", "tin_nhan", "messenger" -> "message"
        "store", "stores", "shop", "cua_hang" -> "store"
        "driver", "drivers", "tai_xe" -> "driver"
        else -> "unknown"
    }

    /**
     * Exceptions from opening, connecting or writing propagate to the runCatching in run. Both
     * timeouts are 4.5 seconds.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 4500
            readTimeout = 4500
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        }
        // Writing the body and closing the writer must happen before responseCode is read, because
        // reading the status completes the request.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        val text = runCatching {
            // Non-2xx replies are read from errorStream. If reading fails for any reason, the text
            // becomes "{}", which parses to an empty object, so server_post_ok ends up false.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        }.getOrDefault("{}")
        // A body that is not JSON is wrapped instead of thrown. For example, a 500 reply with an
        // HTML body yields ok=false, http_code=500 and the raw text.
        return runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", text))
    }

    /**
     * Builds a new formatter on every call and renders the current time in UTC to millisecond
     * precision with a literal Z suffix.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun sha256(input: String): String {
        // Hashes the UTF-8 bytes of the input.
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, with negative bytes rendered
        // unsigned, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
