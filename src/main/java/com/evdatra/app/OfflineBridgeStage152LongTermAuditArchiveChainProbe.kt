/*
 * Builds a report-only audit archive checkpoint and stores it locally. `run` reads the caller's
 * options, turns them into an archive payload and a list of blockers, and hashes the payload into
 * an archive hash. It then hashes that, together with the previous checkpoint hash and the
 * blockers, into a checkpoint hash. When asked, it POSTs the payload to an endpoint through
 * `postJson`, and a network failure is recorded rather than thrown. The hashes are computed before
 * any post, and the record is saved only after the full output object is built.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets

object OfflineBridgeStage152LongTermAuditArchiveChainProbe {
    private const val STAGE = 152
    private const val STAGE_NAME = "OFFLINE_STAGE152_LONG_TERM_AUDIT_ARCHIVE_CHAIN_LOCKED_OFF"
    private const val PROOF_TYPE = "stage152_long_term_audit_archive_chain_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)

        // Blank or malformed options JSON becomes an empty object, so every option below falls
        // back to its default instead of failing the run.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrElse { JSONObject() }

        val archiveScope = options.optString("archive_scope", "offline_bridge_stage137_to_stage152")
        val prevHash = options.optString("previous_checkpoint_hash", "GENESIS_STAGE152_LOCKED_OFF")
        val retentionClass = options.optString("retention_class", "OFFLINE_BRIDGE_EVIDENCE_LONG_TERM")

        // The four permission flags at the end are written as false and cannot be overridden by
        // options. Three checks default to false: evidence snapshot, immutable archive and hash
        // chain continuity.
        val archivePayload = JSONObject()
            .put("stage", STAGE)
            .put("archive_scope", archiveScope)
            .put("previous_checkpoint_hash", prevHash)
            .put("retention_class", retentionClass)
            .put("snapshot_count", options.optInt("snapshot_count", 0))
            .put("evidence_snapshot_ok", options.optBoolean("evidence_snapshot_ok", false))
            .put("stage_summary_ok", options.optBoolean("stage_summary_ok", true))
            .put("sql_single_file_ok", options.optBoolean("sql_single_file_ok", true))
            .put("immutable_archive_ok", options.optBoolean("immutable_archive_ok", false))
            .put("tamper_evidence_ok", options.optBoolean("tamper_evidence_ok", true))
            .put("hash_chain_continuity_ok", options.optBoolean("hash_chain_continuity_ok", false))
            .put("external_archive_delivery_allowed", false)
            .put("server_mutation_allowed", false)
            .put("archive_purge_allowed", false)
            .put("actual_delete", false)

        // With empty options, the three false-by-default checks add three blockers and the three
        // fixed ones follow, giving six entries. The list is never empty, because the last three
        // are always appended.
        val blockers = JSONArray()
        if (!archivePayload.optBoolean("evidence_snapshot_ok")) blockers.put("EVIDENCE_SNAPSHOT_NOT_VERIFIED")
        if (!archivePayload.optBoolean("stage_summary_ok")) blockers.put("STAGE_SUMMARY_NOT_VERIFIED")
        if (!archivePayload.optBoolean("sql_single_file_ok")) blockers.put("SINGLE_SQL_NOT_VERIFIED")
        if (!archivePayload.optBoolean("immutable_archive_ok")) blockers.put("IMMUTABLE_ARCHIVE_NOT_VERIFIED")
        if (!archivePayload.optBoolean("tamper_evidence_ok")) blockers.put("TAMPER_EVIDENCE_NOT_VERIFIED")
        if (!archivePayload.optBoolean("hash_chain_continuity_ok")) blockers.put("HASH_CHAIN_CONTINUITY_NOT_VERIFIED")
        blockers
            .put("OWNER_GO_MISSING")
            .put("REAL_ARM_TOKEN_MISSING")
            .put("PRODUCTION_ARCHIVE_DELIVERY_DISABLED")

        // The checkpoint hash links this archive to the previous checkpoint in the chain.
        val archiveHash = sha256(archivePayload.toString())
        // The blockers are interpolated as JSON array text, so their order and content affect the
        // hash. The previous hash enters twice, once directly and once inside the payload behind
        // `archiveHash`.
        val checkpointHash = sha256("stage152|$prevHash|$archiveHash|$blockers")

        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var serverResponse: JSONObject? = null
        var networkError: String? = null

        // A post happens only when the flag is set and the endpoint is non-blank. Any `Throwable`
        // is caught and kept as a message, so the run still returns and saves its record.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                // The posted proof carries the payload and blockers but neither computed hash.
                val serverProof = JSONObject()
                    .put("stage", STAGE)
                    .put("stage_name", STAGE_NAME)
                    .put("archive_scope", archiveScope)
                    .put("archive_payload", archivePayload)
                    .put("blockers", blockers)
                serverResponse = postJson(endpoint, serverProof)
            } catch (t: Throwable) {
                networkError = t.message ?: t.javaClass.simpleName
            }
        }

        // `ok` is true no matter how many blockers exist or whether posting failed.
        // `archive_chain_status` is always `BLOCKED_REPORT_ONLY`.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE152")
            .put("system_package_name", "ob152_sys.zip")
            .put("app_package_name", "ob152_app.zip")
            .put("sql_cumulative_name", "ob152_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 472)
            .put("app_version_name", "472.0-offline-stage152-long-term-audit-archive-chain-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("audit_archive_chain_active", true)
            .put("hash_chain_active", true)
            .put("tamper_evidence_active", true)
            .put("archive_retention_policy_active", true)
            .put("evidence_snapshot_required", true)
            .put("immutable_archive_required", true)
            .put("external_archive_delivery_allowed", false)
            .put("server_mutation_allowed", false)
            .put("archive_purge_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("archive_scope", archiveScope)
            .put("retention_class", retentionClass)
            .put("previous_checkpoint_hash", prevHash)
            .put("archive_hash", archiveHash)
            .put("checkpoint_hash", checkpointHash)
            .put("archive_payload", archivePayload)
            .put("blockers", blockers)
            .put("archive_chain_status", "BLOCKED_REPORT_ONLY")
            .put("archive_recommendation", "KEEP_REPORT_ONLY_ARCHIVE_CHAIN_NO_EXTERNAL_DELIVERY")
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "LONG_TERM_AUDIT_ARCHIVE_CHAIN_RECORDED_REPORT_ONLY_PRODUCTION_DELETE_PURGE_REMAIN_BLOCKED")
            .put("created_at", nowIso())

        // The checkpoint hash is the record key. The `local_proof_saved` and `local_proof_key`
        // fields are added after serialization, so the stored JSON does not contain them.
        store.saveRecord(PROOF_TYPE, checkpointHash, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", checkpointHash)
    }

    /**
     * Sends the JSON body as UTF-8 with 4.5-second connect and read timeouts. It returns the
     * server's JSON, or a wrapper object when the reply is not JSON.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = URL(endpointUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())

        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }

        val code = conn.responseCode
        val raw = runCatching {
            // Non-2xx replies are read from the error stream. If that stream is null, the `!!`
            // throws inside `runCatching` and the body falls back to `{}`.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { it.readText() }
        }.getOrDefault("{}")

        // A body that is not JSON is wrapped with `ok` derived from the status. For example, an
        // HTML page with code 502 becomes ok false, `http_code` 502, and the raw text. The `{}`
        // fallback parses to an empty object, so `server_post_ok` in `run` reads false.
        return runCatching { JSONObject(raw) }.getOrElse {
            JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", raw)
        }
    }

    /**
     * Formats the current instant in UTC with millisecond precision and a literal Z suffix. A new
     * formatter is built on each call.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so a SHA-256 result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
